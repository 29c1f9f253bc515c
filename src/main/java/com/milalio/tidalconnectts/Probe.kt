package com.milalio.tidalconnectts

import android.net.nsd.NsdServiceInfo
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.PTRRecord
import org.xbill.DNS.Record
import org.xbill.DNS.SRVRecord
import org.xbill.DNS.Section
import org.xbill.DNS.TXTRecord
import org.xbill.DNS.Type
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Finds Tidal Connect devices on a PC without multicast: a DNS-SD question is sent by unicast to
 * each port of a window, since several mDNS responders on one PC sit on neighbouring ports.
 */
object Probe {
    const val DEFAULT_PORT = 5353
    /** Ports probed from firstPort on. */
    const val WINDOW = 20
    /** How long replies are read after the questions went out. */
    private const val WAIT_MS = 1500

    private val TYPE = Name.fromConstantString("${ModuleMain.TIDAL_TYPE}.local.")

    data class Host(val host: String, val firstPort: Int)

    data class Service(val name: String, val address: InetAddress, val port: Int, val txt: Map<String, String>) {
        /** Android gives resolved services a leading dot in their type, the info callback none. */
        fun toInfo(prefix: String) = NsdServiceInfo().also { info ->
            info.serviceName = name
            info.serviceType = prefix + ModuleMain.TIDAL_TYPE
            info.host = address
            info.port = port
            txt.forEach { (key, value) -> info.setAttribute(key, value) }
        }
    }

    /** Entries split on commas and whitespace: host, host:port or [IPv6]:port; bad ones and repeats are dropped. */
    fun parseHosts(text: String): List<Host> =
        text.split(Regex("[,\\s]+")).filter { it.isNotEmpty() }.mapNotNull(::parseHost).distinct()

    private fun parseHost(entry: String): Host? {
        val (host, port) = when {
            entry.startsWith("[") -> {
                val end = entry.indexOf(']')
                val rest = if (end < 0) return null else entry.substring(end + 1)
                if (rest.isNotEmpty() && !rest.startsWith(":")) return null
                entry.substring(1, end) to rest.takeIf { it.isNotEmpty() }?.substring(1)
            }
            // A bare IPv6 address has more than one colon and no port.
            entry.count { it == ':' } == 1 -> entry.substringBefore(':') to entry.substringAfter(':')
            else -> entry to null
        }
        val number = if (port == null) DEFAULT_PORT else port.toIntOrNull() ?: return null
        return if (host.isNotEmpty() && number in 1..65535) Host(host, number) else null
    }

    /** The devices that answer on the host's port window. */
    fun services(host: Host, trace: (String) -> Unit): List<Service> {
        val query = Message.newQuery(Record.newRecord(TYPE, Type.PTR, DClass.IN)).toWire()
        val found = LinkedHashMap<String, Service>()
        try {
            val address = InetAddress.getByName(host.host)
            DatagramSocket().use { socket ->
                for (port in host.firstPort..minOf(host.firstPort + WINDOW - 1, 65535)) {
                    socket.send(DatagramPacket(query, query.size, address, port))
                }
                val until = System.currentTimeMillis() + WAIT_MS
                val buffer = ByteArray(9000)
                while (true) {
                    socket.soTimeout = (until - System.currentTimeMillis()).toInt().takeIf { it > 0 } ?: break
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        break
                    }
                    val reply = runCatching { Message(packet.data.copyOf(packet.length)) }.getOrNull() ?: continue
                    trace("${host.host}:${packet.port} answered")
                    read(reply, packet.address).forEach { found.putIfAbsent(it.name, it) }
                }
            }
        } catch (e: UnknownHostException) {
            trace("${host.host}: cannot be resolved")
        } catch (e: IOException) {
            trace("${host.host}: ${e.message}")
        }
        return found.values.toList()
    }

    /** Each PTR's instance with its SRV port, TXT attributes and the target's address. */
    private fun read(reply: Message, from: InetAddress): List<Service> {
        val records = reply.getSection(Section.ANSWER) + reply.getSection(Section.ADDITIONAL)
        return records.filterIsInstance<PTRRecord>().filter { it.name == TYPE }.mapNotNull { ptr ->
            val instance = ptr.target
            val srv = records.filterIsInstance<SRVRecord>().firstOrNull { it.name == instance } ?: return@mapNotNull null
            val txt = records.filterIsInstance<TXTRecord>().filter { it.name == instance }
                .flatMap { it.stringsAsByteArrays }
                .map { String(it, Charsets.UTF_8) }
                .associate { it.substringBefore('=') to it.substringAfter('=', "") }
            val address = records.filter { it.name == srv.target }
                .firstNotNullOfOrNull { (it as? ARecord)?.address ?: (it as? AAAARecord)?.address } ?: from
            val label = instance.getLabel(0)
            Service(String(label, 1, label.size - 1, Charsets.UTF_8), address, srv.port, txt)
        }
    }
}
