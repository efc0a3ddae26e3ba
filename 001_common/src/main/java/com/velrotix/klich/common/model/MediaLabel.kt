/*
 * Maps a media reference to a display label, translated through tr() except for GIF, falling back
 * to the file name.
 */
package com.velrotix.klich.common.model

import com.velrotix.klich.common.i18n.tr

/**
 * 是否为圆圈视频消息：kind 为 "video"，且文件名以 videonote 开头或为 video.mp4 / video.webm。
 */
fun MediaRef.isVideoNote(): Boolean =
    kind == "video" && (name.startsWith("videonote") || name == "video.mp4" || name == "video.webm")

/**
 * 按媒体类型返回经 tr() 翻译的展示标签；未知类型回退为文件名。
 */
fun MediaRef.label(): String = when {
    // Checked before the plain video branch, because a video note also has kind "video"; for
    // example, "videonote1.mp4" would otherwise be labelled as ordinary video.
    isVideoNote() -> tr("Видеосообщение")
    kind == "video" -> tr("Видео")
    kind == "image" -> tr("Фото")
    kind == "gif" -> "GIF"
    kind == "audio" -> tr("Голосовое сообщение")
    else -> name
}
