/*
 * Holds the one Json setup that every wire message is encoded and decoded with.
 */
package com.velrotix.klich.common.model

import kotlinx.serialization.json.Json

/** 线协议 Json 配置（多态类型判别字段为 "t"）。 */
val wireJson: Json = Json {
    // Defaults are written, except where @EncodeDefault(NEVER) overrides, as for MediaRef.thumb.
    encodeDefaults = true
    ignoreUnknownKeys = true
    // Null properties are left out of the output, and missing nullable properties decode as null.
    explicitNulls = false
    classDiscriminator = "t"
}
