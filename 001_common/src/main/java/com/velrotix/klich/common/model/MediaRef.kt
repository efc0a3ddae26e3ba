package com.velrotix.klich.common.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

// ═════════════════════ 加密媒体引用 ═══════════════

/**
 * 指向已上传的媒体（图片/视频/动图/语音）。
 *   - [w]/[h]：像素宽高，默认 0。
 *   - [thumb]：内嵌缩略图，默认空串；为空时不写入序列化结果。
 */
@Serializable
data class MediaRef(
    val kind: String,  // "image" | "video" | "gif" | "audio"
    val mime: String,
    val name: String,  // 原文件名
    val size: Long,
    val key: String,
    val chunks: List<String>,
    val w: Int = 0,  // 像素宽
    val h: Int = 0,  // 像素高
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val thumb: String = ""  // 内嵌缩略图
)
