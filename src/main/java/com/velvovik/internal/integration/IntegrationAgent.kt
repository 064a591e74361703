package com.velvovik.internal.integration

import com.velvovik.internal.lastpagead.LastPageAdAgent
import com.velvovik.internal.mediation.AgentInfo
import com.velvovik.internal.mediation.AgentManager

/**
 * The last-page ad that the manager holds at show time.
 */
class IntegrationAgent(context: LastPageContext, service: AgentManager, info: AgentInfo) :
    LastPageAdAgent(
        context,
        context.manager.lastPageAdContent ?: throw IllegalStateException("No last page content"),
        service,
        info
    )
