/*
 * Holds a link address and converts it to and from its text form. parse() peels the string from
 * the outside in: scheme, then #peerId, then ?front=, then the path, then host and port, with
 * bracketed IPv6 hosts. toString() writes the same parts back in canonical form. Both equality and
 * hashing go through that canonical form.
 */
package com.velrotix.klich.net.link

/**
 * Where a link is dialled: `ws://host:port[/path][#peerId]` or
 * `wss://host[:port][/path][?front=domain][#peerId]`. [front] is the domain the TLS connection goes
 * to while `Host:` stays [host]; [peerId] is the expected handshake identity. Default ports: 80 / 443.
 */
class PeerAddress(
    val host: String,
    val port: Int,
    val tls: Boolean,
    val front: String? = null,
    val peerId: String? = null,
    val path: String = "/",
) {
    /** Canonical form; [parse] reads it back. The default port is left out. */
    override fun toString(): String = buildString {
        append(if (tls) "wss://" else "ws://")
        // A host containing a colon is an IPv6 literal and needs brackets, so its colons are not
        // read as the port separator.
        append(if (':' in host) "[$host]" else host)
        // Leaving out the default port (443 for wss, 80 for ws) makes addresses with and without
        // that explicit port print the same.
        if (port != (if (tls) 443 else 80)) append(':').append(port)
        if (path != "/") append(path)
        front?.let { append("?front=").append(it) }
        peerId?.let { append('#').append(it) }
    }

    override fun equals(other: Any?) = other is PeerAddress && other.toString() == toString()
    override fun hashCode() = toString().hashCode()

    companion object {
        /** null when [raw] is not a ws:// or wss:// address. */
        fun parse(raw: String): PeerAddress? {
            var s = raw.trim()
            val tls = when {
                s.startsWith("wss://", true) -> true
                s.startsWith("ws://", true) -> false
                else -> return null
            }
            s = s.substringAfter("://")
            // The fragment is cut off first, so a '?' inside the peer id stays part of it; an
            // empty fragment gives null.
            val peerId = s.substringAfter('#', "").ifEmpty { null }
            s = s.substringBefore('#')
            val front = s.substringAfter("?front=", "").ifEmpty { null }
            // Everything after '?' is dropped; only a query written exactly as ?front= was kept
            // above.
            s = s.substringBefore('?')
            // With no slash the path is "/", and "h/a/b" gives "/a/b".
            val path = "/" + s.substringAfter('/', "")
            val auth = s.substringBefore('/')
            val host: String
            val portText: String
            if (auth.startsWith("[")) {
                host = auth.substringAfter('[').substringBefore(']')
                // For "[::1]:9000" the host is "::1" and the port text is "9000"; with nothing
                // after ']' the port text is empty.
                portText = auth.substringAfter("]", "").removePrefix(":")
            } else {
                host = auth.substringBefore(':')
                portText = auth.substringAfter(':', "")
            }
            if (host.isEmpty()) return null
            // A missing port takes the scheme default. A non-numeric port, or one outside 1..65535
            // such as ":0" or ":70000", rejects the whole address.
            val port = if (portText.isEmpty()) (if (tls) 443 else 80) else portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            return PeerAddress(host, port, tls, front, peerId, path)
        }

        /** A plain LAN address without an expected peer id. */
        fun lan(host: String, port: Int) = PeerAddress(host, port, tls = false)
    }
}
