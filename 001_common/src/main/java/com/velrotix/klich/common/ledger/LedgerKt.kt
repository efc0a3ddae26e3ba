@file:JvmName("LedgerKt")

package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.unb64
import com.velrotix.klich.common.crypto.Crypto

/** Whether this block's hash is consistent, signed by its declared validator, and that key derives to it. */
fun Block.signedByValidator(): Boolean = runCatching {
    // Any throw while decoding or verifying yields false rather than an exception.
    val vPub = validatorPub.unb64()
    computeHash() == hash && Crypto.peerIdOf(vPub) == validator &&
        Crypto.verify(vPub, hash.toByteArray(), sig.unb64())
}.getOrDefault(false)
