package com.milalio.tidalconnectts

import com.milalio.tidalconnectts.Probe.Host
import device.ConnectDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress

class ProbeTest {

    @Test
    fun parseHostsReadsEntriesAndSkipsBadOnes() {
        assertEquals(listOf(Host("my-pc", 5353), Host("my-pc", 6000)), Probe.parseHosts("my-pc my-pc:6000"))
        assertEquals(
            listOf(Host("fd7a::1", 6000), Host("fd7a::1", 5353), Host("fd7a:115c::2", 5353)),
            Probe.parseHosts("[fd7a::1]:6000 [fd7a::1] fd7a:115c::2"),
        )
        assertEquals(emptyList<Host>(), Probe.parseHosts("a:0 a:65536 a:x a: [fd7a::1]x [fd7a::1"))
        assertEquals(emptyList<Host>(), Probe.parseHosts(":6000 []:6000"))
        assertEquals(listOf("a", "b", "c", "d"), Probe.parseHosts(" a,b ,\tc\n\nd, ").map { it.host })
        assertEquals(listOf(Host("a", 5353)), Probe.parseHosts("a a:5353, a"))
    }

    @Test
    fun servicesFindsTheDevicesOfOneWindow() {
        ConnectDevice(45360, "Living Room", "Living Room TV", 2019).use {
            ConnectDevice(45361, "Study. Desk", "Desk", 2020).use {
                ConnectDevice(45380, "Next Window", "Next", 2021).use {
                    val trace = mutableListOf<String>()
                    val found = Probe.services(Host("127.0.0.1", 45360)) { trace += it }.sortedBy { it.name }
                    assertEquals(listOf("Living Room", "Study. Desk"), found.map { it.name })
                    assertEquals(listOf("Living Room TV", "Desk"), found.map { it.txt["fn"] })
                    assertEquals(listOf(2019, 2020), found.map { it.port })
                    assertTrue(found.all { it.address == InetAddress.getLoopbackAddress() })
                    assertEquals(setOf("127.0.0.1:45360 answered", "127.0.0.1:45361 answered"), trace.toSet())
                }
            }
        }
    }

    @Test
    fun servicesFindsNothingOnASilentWindow() {
        val trace = mutableListOf<String>()
        assertEquals(emptyList<Probe.Service>(), Probe.services(Host("127.0.0.1", 45400)) { trace += it })
        assertEquals(emptyList<String>(), trace)
    }
}
