package com.velrotix.klich.net.mesh

/** Вид ребра — как именно установлена связь. */
enum class LinkKind {
    /** Связь с узлом. */
    NODE,
    /** Соседство поблизости. */
    NEARBY,
    /** Прямое соединение Wi-Fi Direct. */
    WIFI_DIRECT,
    /** Входящее соединение. */
    INBOUND,
    /** Соединение по bluetooth. */
    BLUETOOTH,
}
