/*
 * Payload of a transfer transaction: recipient, positive amount, optional memo.
 */
package com.velrotix.klich.common.ledger

import kotlinx.serialization.Serializable

@Serializable data class TransferBody(val to: String, val amount: Long, val memo: String = "")
