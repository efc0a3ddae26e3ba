package com.velrotix.klich.data.local

import com.velrotix.klich.common.model.GroupState
import kotlinx.serialization.Serializable

/**
 * A joined group room keyed by [GroupState.id]. [state] is the membership
 * snapshot; [left] marks the entry as left while keeping it stored.
 */
@Serializable
data class GroupEntry(val state: GroupState, val left: Boolean = false)
