package com.velrotix.klich.common.ledger

import kotlinx.serialization.Serializable

/**
 * Payload of a reward: the amount credited to the account in to.
 */
@Serializable data class RewardBody(val to: String, val amount: Long, val reason: String)
