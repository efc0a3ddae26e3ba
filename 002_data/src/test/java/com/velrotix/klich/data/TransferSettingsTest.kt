/*
 * Two JUnit tests against KlichCore in a per-test temporary folder. The first exports an account
 * from one core and offers it on the LAN through DeviceTransfer. It finds and fetches the offer
 * with the shown code, imports it into a second core, then checks that five wrong codes close a
 * new offer. The second test changes every setting, logs out, builds a new core on the same
 * folder, and checks that signing in gives back the same values.
 */
package com.velrotix.klich.data

import com.velrotix.klich.data.common.Result
import com.velrotix.klich.data.model.ThemeMode
import com.velrotix.klich.net.discovery.DeviceTransfer
import java.io.File
import java.net.DatagramSocket
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Moving an account to a new device on the LAN, and settings across a restart of the core. */
class TransferSettingsTest {
    @TempDir lateinit var tmp: File

    /**
     * Each name is its own folder, so reusing a name reopens that account's data, as
     * settingsSurviveCoreRestart does.
     */
    private fun core(name: String) = KlichCore(File(tmp, name).toOkioPath(), "test")
    private fun Result<Session>.session() = (this as Result.Success).data
    /**
     * Shifts every digit up by one and wraps 9 to 0: "4809" becomes "5910", so every position
     * differs from the real code.
     */
    private fun wrong(code: String) = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")

    @Test fun accountMovesToNewDeviceWithShownCodeOnly() = runBlocking {
        // DeviceTransfer reads its port once; an own one keeps other JVMs' offers out.
        if (System.getProperty("klich.transferPort") == null)
            // Binding port 0 lets the OS pick a free port; the socket closes at once and only its
            // number is kept.
            System.setProperty("klich.transferPort", DatagramSocket(0).use { it.localPort }.toString())
        val old = core("old")
        val fresh = core("new")
        // Both offers run in this scope, and cancelling it in finally ends them.
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val a = old.signUp("alice", PASSWORD.toCharArray()).session()
            val offer = DeviceTransfer.Offer(scope, a.exportAccount(), a.nick).also { it.start() }
            // single() fails the test unless exactly one offer is found.
            val found = DeviceTransfer.find(2_500).single()
            assertEquals("alice", found.nick)
            val exported = DeviceTransfer.fetch(found, offer.code)!!
            // The offer must report DONE after the successful fetch.
            offer.state.await(5_000) { it == DeviceTransfer.State.DONE }
            // The import uses the same password the account was created with.
            val b = fresh.importAccount(exported, PASSWORD.toCharArray(), found.nick).session()
            assertEquals(a.peerId, b.peerId)
            assertEquals("alice", fresh.savedNick())
            // A wrong code gets nothing; five close the offer, and the shown code then gets nothing either.
            val next = DeviceTransfer.Offer(scope, exported, a.nick).also { it.start() }
            val f2 = DeviceTransfer.find(2_500).single()
            // Each wrong code differs in every digit, so all five fetches must return null.
            repeat(5) { assertNull(DeviceTransfer.fetch(f2, wrong(next.code))) }
            next.state.await(5_000) { it == DeviceTransfer.State.CLOSED }
            assertNull(DeviceTransfer.fetch(f2, next.code))
        } finally {
            scope.cancel()
            // Both cores are logged out even when an assertion fails.
            old.logout(); fresh.logout()
        }
    }

    @Test fun settingsSurviveCoreRestart() = runBlocking {
        val first = core("a")
        val s = first.signUp("alice", PASSWORD.toCharArray()).session()
        s.setNotifySound(false); s.setNotifyVibrate(false); s.setWifiDirect(false); s.setBluetooth(false)
        s.setChatBackdrop("stars"); s.setLanguage("de"); s.setTheme(ThemeMode.DARK); s.setPalette("warm")
        // Reads the eight settings in one fixed order, so a single list comparison checks all of
        // them.
        fun Session.settingValues() = with(settings.value) { listOf(notifySound, notifyVibrate, wifiDirect, bluetooth, chatBackdrop, language, theme, palette) }
        val want = listOf(false, false, false, false, "stars", "de", ThemeMode.DARK, "warm")
        assertEquals(want, s.settingValues())
        // The second core opens folder "a" only after the first has logged out.
        first.logout()
        val c = core("a")
        try {
            // signIn takes only the password; the account comes from the core's folder.
            assertEquals(want, c.signIn(PASSWORD.toCharArray()).session().settingValues())
        } finally { c.logout() }
    }
}
