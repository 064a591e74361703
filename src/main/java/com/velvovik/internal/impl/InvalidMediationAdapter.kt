/*
 * Represents a failed adapter for network net: it starts with state 3 and the given error message,
 * reports "Invalid" for its version and verify results, and throws if initMain is called.
 */
package com.velvovik.internal.impl

import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo

internal class InvalidMediationAdapter(net: String, error: String?) : MediationAdapter(net) {

    init {
        state = 3
        errorMessage = error
    }

    override fun getAdapterVersion() = "Invalid"

    override fun getRequiredVersion() = ""

    override fun getVerifyError() = "Invalid"

    override fun getVersionAndVerify() = "Invalid"

    override fun prepareSettings(info: MediationInfo) {}

    override fun initMain() {
        throw NotImplementedError("Invalid")
    }
}
