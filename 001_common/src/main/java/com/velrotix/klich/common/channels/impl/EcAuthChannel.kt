package com.velrotix.klich.common.channels.impl

import com.velrotix.klich.common.channels.AuthChannel
import com.velrotix.klich.common.channels.SignChannel
import java.security.SecureRandom

/** EC-based [AuthChannel] holding a [SignChannel] and a source of randomness. */
class EcAuthChannel(
    @Suppress("unused") private val signChannel: SignChannel,
    @Suppress("unused") private val random: SecureRandom = SecureRandom(),
) : AuthChannel
