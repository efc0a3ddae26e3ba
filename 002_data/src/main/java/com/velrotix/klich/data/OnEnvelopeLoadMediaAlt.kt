package com.velrotix.klich.data

import com.velrotix.klich.common.model.MediaRef

/**
 * Passes the envelope's media ref straight to loadMedia.
 */
internal suspend fun Session.onEnvelopeLoadMediaAlt(ref: MediaRef) {
    loadMedia(ref)
}
