/*
 * A sealed type, so a when over Result needs only the Success and Error branches.
 */
package com.velrotix.klich.data.common

/** Outcome of a [com.velrotix.klich.data.KlichCore] call: the value, or the error to show. */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Throwable) : Result<Nothing>()
}
