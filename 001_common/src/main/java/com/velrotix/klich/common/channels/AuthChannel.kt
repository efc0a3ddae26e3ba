package com.velrotix.klich.common.channels

/** Authentication channel. */
interface AuthChannel
