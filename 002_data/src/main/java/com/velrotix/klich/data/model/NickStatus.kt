/*
 * Three states a nickname can be in: registered, pending or taken.
 */
package com.velrotix.klich.data.model

enum class NickStatus { REGISTERED, PENDING, TAKEN }
