/*
 * Moves an exported data string from an old device to a new one on the same local network. The old
 * side (Offer) opens a TCP server on a free port and broadcasts a UDP announcement with that port,
 * the nick and a random nonce every second. The new side gathers announcements with find, then
 * fetch sends an HMAC of the shown code over the nonce. If the proof matches, Offer replies with
 * the snapshot AES-GCM sealed under a key hashed from the code and nonce, then marks itself DONE
 * and shuts down. start must be called first, and close stops both coroutines.
 */
package com.velrotix.klich.net.discovery

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Перенос данных на новое устройство в той же сети. Старое показывает код,
 * его вбивают на новом. Новое находит старое по широковещательному анонсу,
 * шлёт доказательство, что знает код, и забирает шифрованный снимок данных.
 * Без совпадения ничего не уходит.
 */
object DeviceTransfer {
    /**
     * Announcements are sent to and heard on this UDP port; the system property klich.transferPort
     * overrides 47991, so both devices need the same value.
     */
    val PORT: Int = Integer.getInteger("klich.transferPort", 47991)

    /** [host] — IP источника, [nick] — имя владельца, для экрана. */
    data class Found(val host: String, val port: Int, val nick: String, val nonce: String)

    // ── Старый телефон: ждёт поиск, отдаёт зашифрованный снимок ─────────
    class Offer(private val scope: CoroutineScope, private val exported: String, private val nick: String, private val ttlMs: Long = 300_000) {
        /** 6 случайных цифр — показываются здесь, вбиваются на новом устройстве. */
        val code: String = (0 until 6).map { rnd.nextInt(10) }.joinToString("")
        // 12 random bytes as 24 hex chars, broadcast openly but mixed into both the HMAC message
        // and the cipher key, so a proof or sealed snapshot fits only this offer.
        private val nonce: String = ByteArray(12).also(rnd::nextBytes).toHexStr()
        private val _state = MutableStateFlow(State.WAITING)
        val state: StateFlow<State> = _state
        private var server: ServerSocket? = null
        private val jobs = ArrayList<Job>()
        // Counts failed handshakes while WAITING; the fifth one closes the offer.
        private var tries = 0

        /** Если порт не поднялся — состояние сразу CLOSED. */
        fun start() {
            // Port 0 lets the OS choose a free port, which is then advertised in the announcement.
            val srv = try { ServerSocket(0) } catch (_: Throwable) { _state.value = State.CLOSED; return }
            server = srv
            val started = System.currentTimeMillis()
            // анонс: «я здесь с таким ником». Само по себе секрета не несёт.
            jobs += scope.launch(Dispatchers.IO) {
                val sock = try { DatagramSocket().apply { broadcast = true } } catch (_: Throwable) { return@launch }
                // Wire format parsed by find; a nick containing '|' yields more than four parts
                // and find drops the announcement.
                val msg = "o2x|${srv.localPort}|$nick|$nonce".toByteArray()
                try {
                    // Stops on cancellation, on leaving WAITING, or once ttlMs (five minutes by
                    // default) has passed since start.
                    while (isActive && _state.value == State.WAITING && System.currentTimeMillis() - started < ttlMs) {
                        for (addr in LanBeacon.broadcastTargets()) {
                            // Send errors are swallowed per address so one failing target doesn't
                            // stop the rest.
                            try { sock.send(DatagramPacket(msg, msg.size, addr, PORT)) } catch (_: Throwable) {}
                        }
                        delay(1000)
                    }
                } finally { sock.close() }
                // The TTL path: still waiting means nobody succeeded, so close, which also shuts
                // the server and ends the blocked accept.
                if (_state.value == State.WAITING) close()
            }
            // сам обработчик: acceptor.
            jobs += scope.launch(Dispatchers.IO) {
                while (isActive && _state.value == State.WAITING) {
                    // accept throws once close shuts the server, which ends this loop.
                    val s = try { srv.accept() } catch (_: Throwable) { break }
                    // Clients are served one at a time on this coroutine; any exception, such as a
                    // read timeout, counts as a failed try.
                    val ok = try { s.use { serve(it) } } catch (_: Throwable) { false }
                    if (!ok && _state.value == State.WAITING) { tries++; if (tries >= 5) close() }
                }
            }
        }

        private fun serve(s: Socket): Boolean {
            // A silent client is dropped after five seconds so it can't hold the only acceptor.
            s.soTimeout = 5_000
            val r = s.getInputStream().bufferedReader()
            val w = s.getOutputStream().bufferedWriter()
            // A missing line becomes empty and never matches; input is capped at 128 chars.
            val got = r.readLine()?.trim().orEmpty().take(128)
            // The expected proof is the same hex HMAC that fetch computes from the code and
            // "nonce|client"; a mismatch answers "no".
            if (got != hmac(code, "$nonce|client")) { w.write("no\n"); w.flush(); return false }
            w.write("ok ${seal(code, nonce, exported)}\n"); w.flush()
            // DONE is set before close so close leaves it DONE rather than CLOSED.
            _state.value = State.DONE
            close()
            return true
        }

        fun close() {
            // Only WAITING turns into CLOSED; DONE is kept.
            if (_state.value == State.WAITING) _state.value = State.CLOSED
            try { server?.close() } catch (_: Throwable) {}
            jobs.forEach { it.cancel() }
        }
    }

    /**
     * WAITING until a correct handshake (DONE), or until expiry, five failures, a failed bind or
     * close (CLOSED).
     */
    enum class State { WAITING, DONE, CLOSED }

    // ── Новый телефон: ищет предложения и забирает снимок ───────────────
    suspend fun find(ms: Long): List<Found> = withContext(Dispatchers.IO) {
        // Keyed by host:port so an offer announcing every second appears once, with its latest
        // data, in first-seen order.
        val out = LinkedHashMap<String, Found>()
        val sock = try {
            DatagramSocket(null).apply {
                // reuseAddress has to be set before bind, hence the unbound constructor; the 500
                // ms timeout wakes receive to recheck the deadline.
                try { reuseAddress = true; broadcast = true; soTimeout = 500; bind(InetSocketAddress(PORT)) } catch (e: Throwable) { close(); throw e }
            }
        } catch (_: Throwable) { return@withContext emptyList() }
        val until = System.currentTimeMillis() + ms
        val buf = ByteArray(512)
        sock.use { s ->
            while (System.currentTimeMillis() < until) {
                val p = DatagramPacket(buf, buf.size)
                // A timeout counts as no packet; the loop just rechecks the deadline.
                if (runCatching { s.receive(p) }.isSuccess) {
                    val parts = String(p.data, 0, p.length).split('|')
                    if (parts.size == 4 && parts[0] == "o2x") {
                        val port = parts[1].toIntOrNull() ?: continue
                        // Nick and nonce are capped at 32 chars; an offer's 24-char nonce passes
                        // whole.
                        val f = Found(p.address.hostAddress, port, parts[2].take(32), parts[3].take(32))
                        out["${f.host}:${f.port}"] = f
                    }
                }
            }
        }
        out.values.toList()
    }

    /** код верный → расшифруем снимок; чужой → null */
    suspend fun fetch(f: Found, code: String): String? = withContext(Dispatchers.IO) {
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(InetAddress.getByName(f.host), f.port), 5_000)
                s.soTimeout = 10_000
                val w = s.getOutputStream().bufferedWriter()
                // The code is trimmed here and for decryption alike, so stray spaces from entry do
                // not matter.
                w.write("${hmac(code.trim(), "${f.nonce}|client")}\n"); w.flush()
                val line = s.getInputStream().bufferedReader().readLine().orEmpty()
                // A "no" reply, any other line, or a failed decryption gives null.
                if (line.startsWith("ok ")) open(code.trim(), f.nonce, line.removePrefix("ok ")) else null
            }
        } catch (_: Throwable) { null }
    }

    // ── крипто: ключ выводится из кода и nonce ──────────────────────────
    private val rnd = SecureRandom()

    /**
     * The 32-byte digest serves as an AES-256 key; equal code and nonce give equal keys on both
     * sides.
     */
    private fun key(code: String, nonce: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest("o2-transfer|$code|$nonce".toByteArray())

    internal fun hmac(code: String, msg: String): String {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(code.toByteArray(), "HmacSHA256"))
        return m.doFinal(msg.toByteArray()).toHexStr()
    }

    private fun seal(code: String, nonce: String, text: String): String {
        // A fresh 12-byte IV for every seal, put before the ciphertext; open reads it back from
        // the first 12 bytes.
        val iv = ByteArray(12).also(rnd::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(code, nonce), "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + c.doFinal(text.toByteArray()))
    }

    internal fun open(code: String, nonce: String, b64: String): String? = try {
        val all = Base64.getDecoder().decode(b64)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A wrong code gives a different key, so the GCM tag check throws and the result is null.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(code, nonce), "AES"), GCMParameterSpec(128, all.copyOfRange(0, 12)))
        String(c.doFinal(all.copyOfRange(12, all.size)))
    } catch (_: Throwable) { null }

    /**
     * Two lowercase hex digits per byte; for example, byte -1 becomes "ff".
     */
    private fun ByteArray.toHexStr() = joinToString("") { "%02x".format(it) }
}
