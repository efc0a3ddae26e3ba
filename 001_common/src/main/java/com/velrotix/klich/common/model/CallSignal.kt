package com.velrotix.klich.common.model

import kotlinx.serialization.Serializable

/** One call signal between peers, e.g. kind "offer", or "handled" once another device took it. */
@Serializable
data class CallSignal(val callId: String, val kind: String)
