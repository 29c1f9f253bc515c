/*
 * Checks Probe.parseHosts on ports, bracketed and bare IPv6, bad entries, separators and repeats.
 */
package com.milalio.tidalconnectts

import com.milalio.tidalconnectts.Probe.Host
import org.junit.Assert.assertEquals
import org.junit.Test

class ProbeTest {

    @Test
    fun parseHostsReadsEntriesAndSkipsBadOnes() {
        assertEquals(listOf(Host("my-pc", 5353), Host("my-pc", 6000)), Probe.parseHosts("my-pc my-pc:6000"))
        assertEquals(
            listOf(Host("fd7a::1", 6000), Host("fd7a::1", 5353), Host("fd7a:115c::2", 5353)),
            Probe.parseHosts("[fd7a::1]:6000 [fd7a::1] fd7a:115c::2"),
        )
        // Port 0, port 65536, a non-number, an empty port, text after ] and a missing ] each drop
        // their entry.
        assertEquals(emptyList<Host>(), Probe.parseHosts("a:0 a:65536 a:x a: [fd7a::1]x [fd7a::1"))
        assertEquals(emptyList<Host>(), Probe.parseHosts(":6000 []:6000"))
        assertEquals(listOf("a", "b", "c", "d"), Probe.parseHosts(" a,b ,\tc\n\nd, ").map { it.host })
        // Both a and a:5353 become Host("a", 5353), and distinct keeps one.
        assertEquals(listOf(Host("a", 5353)), Probe.parseHosts("a a:5353, a"))
    }
}
