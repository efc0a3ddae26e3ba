/*
 * Two network modes, and NetState defaults to NORMAL.
 */
package com.velrotix.klich.data.model

enum class NetMode { NORMAL, P2P }
