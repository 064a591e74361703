package com.velvovik.internal

import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationAgent

/** Takes the view out of the parent it has, if any. */
fun requireNoParent(view: View) {
    (view.parent as? ViewGroup)?.removeView(view)
}

/** Frees the agent's ad. */
fun release(agent: MediationAgent) = AgentUtils.destroy(agent)
