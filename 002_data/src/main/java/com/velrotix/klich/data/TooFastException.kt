/*
 * The message rounds retryInMs up to whole seconds, so 1001 ms shows 2.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.i18n.trf

class TooFastException(private val retryInMs: Long) :
    IllegalStateException(trf("Не так быстро — подождите {0} с", (retryInMs + 999) / 1000))
