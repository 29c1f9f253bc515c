/*
 * Checks the settings screen against Framework's service and preferences. The field and Save stay
 * disabled until the service binds, then show the stored hosts, and go off again when it dies.
 * Save trims, rejects or clears the hosts text. Test lists each port window's devices and reports
 * empty windows.
 */
package com.milalio.tidalconnectts

import android.content.SharedPreferences
import device.ConnectDevice
import io.github.libxposed.Framework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.function.Function

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The one store handed out for every group, so each test reads back what the screen writes.
     */
    private lateinit var store: SharedPreferences

    @Before
    fun setUp() {
        // Framework keeps hooks, listeners and the service in static fields, which would otherwise
        // carry over from the previous test.
        Framework.reset()
        store = RuntimeEnvironment.getApplication().getSharedPreferences(Settings.GROUP, 0)
        Framework.stores = Function { store }
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun opensWaitingThenServiceBindFillsTheFieldAndItsDeathDisablesIt() {
        // Stored before the screen opens, yet the field stays empty until the service binds.
        store.edit().putString(Settings.HOSTS, "my-pc:6000").commit()
        val screen = open()
        val strings = listOf(R.string.app_name, R.string.hosts_title, R.string.hosts_help, R.string.test,
            R.string.service_waiting, R.string.notes).map(screen::getString)
        assertTrue(screen.texts().containsAll(strings))
        assertFalse(screen.field().isEnabled || screen.button(R.string.save).isEnabled)
        assertEquals("", screen.field().text.toString())

        // bind calls each registered listener in turn on this thread, so the screen has already
        // changed when the next line runs.
        Framework.bind()
        assertEquals("my-pc:6000", screen.field().text.toString())
        assertTrue(screen.field().isEnabled && screen.button(R.string.save).isEnabled)
        assertEquals(screen.getString(R.string.service_ready), screen.status().text)

        Framework.die()
        assertFalse(screen.field().isEnabled || screen.button(R.string.save).isEnabled)
        assertEquals(screen.getString(R.string.service_missing), screen.status().text)
    }

    @Test
    fun throwingPreferencesMeanTheServiceIsMissing() {
        // The service is bound before the screen opens, and Framework.listen calls any later
        // listener back at once; reading a store then throws, which must show as a missing
        // service.
        Framework.stores = Function { throw SecurityException("no preferences") }
        Framework.bind()
        val screen = open()
        assertEquals(screen.getString(R.string.service_missing), screen.status().text)
        assertFalse(screen.field().isEnabled)
    }

    @Test
    fun saveStoresTrimmedTextRejectsBadTextAndClearsOnBlank() {
        Framework.bind()
        val screen = open()
        // Only the ends are trimmed; the spaces and comma inside are stored as typed.
        screen.field().setText("  my-pc, [fd7a::1]:6000 ")
        screen.button(R.string.save).performClick()
        assertEquals("my-pc, [fd7a::1]:6000", store.getString(Settings.HOSTS, null))
        assertEquals(screen.getString(R.string.saved), screen.status().text)

        // Port 0 lies outside 1..65535 and ":6000" has no host, so no entry parses; the status
        // shows bad_hosts and the saved value stays.
        screen.field().setText("my-pc:0 :6000")
        screen.button(R.string.save).performClick()
        assertEquals(screen.getString(R.string.bad_hosts), screen.status().text)
        assertEquals("my-pc, [fd7a::1]:6000", store.getString(Settings.HOSTS, null))

        screen.field().setText("   ")
        screen.button(R.string.save).performClick()
        // Blank text is stored as an empty string.
        assertEquals("", store.getString(Settings.HOSTS, null))
    }

    @Test
    fun testShowsTheDevicesOfEachWindowAndEmptyWindows() {
        val devices = listOf(45353 to "Living Room", 45354 to "Study. Desk", 45373 to "Next Window")
            .map { (port, name) -> ConnectDevice(port, name, "$name TV", port - 40000) }
        // The service is not bound here; Test works from the field's text without it.
        val screen = open()
        screen.field().setText("127.0.0.1:45353 127.0.0.1:45400")
        screen.button(R.string.test).performClick()
        screen.awaitTest()
        // Closing frees the ports once the result is shown.
        devices.forEach(ConnectDevice::close)
        val lines = setOf("✓ Living Room TV — 127.0.0.1:5353", "✓ Study. Desk TV — 127.0.0.1:5354",
            screen.getString(R.string.nothing_at, "127.0.0.1:45400–45419"),
            "127.0.0.1:45353 answered", "127.0.0.1:45354 answered")
        // Compared as sets, so the order of the lines is not checked; the dot in "Study. Desk"
        // must survive as part of one name.
        assertEquals(lines, screen.status().text.lines().toSet())
        assertTrue(screen.button(R.string.test).isEnabled)

        screen.field().setText(":5353")
        screen.button(R.string.test).performClick()
        // A bad entry is reported at once, without waiting for a probe.
        assertEquals(screen.getString(R.string.bad_hosts), screen.status().text)
    }
}
