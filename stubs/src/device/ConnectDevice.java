/*
 * Stand-in for a Tidal Connect device on the PC (its mDNS responder, which can't be had here): a
 * DNS-SD responder on a UDP port of this machine that answers a question for PTR
 * _tidalconnect._tcp.local. with the PTR, SRV, TXT (fn) and A records of its one instance, and
 * ignores any other question.
 *   java device.ConnectDevice PORT INSTANCE FN SERVICE_PORT
 */
package device;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public final class ConnectDevice implements Closeable {

    private static final Name TYPE = Name.fromConstantString("_tidalconnect._tcp.local.");
    private static final long TTL = 120;

    private final DatagramSocket socket;
    private final Name instance;
    private final Name target;
    private final String fn;
    private final int servicePort;

    /** Answers on the loopback address at port until closed. */
    public ConnectDevice(int port, String instance, String fn, int servicePort) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.instance = new Name(escape(instance), TYPE);
        this.target = new Name(escape("device-" + socket.getLocalPort()), Name.fromConstantString("local."));
        this.fn = fn;
        this.servicePort = servicePort;
        Thread thread = new Thread(this::serve, "connect-device-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    /** Each byte of a label as \DDD, so that spaces and dots stay in the one label. */
    private static String escape(String label) {
        StringBuilder out = new StringBuilder();
        for (byte b : label.getBytes(StandardCharsets.UTF_8)) out.append(String.format("\\%03d", b & 0xff));
        return out.toString();
    }

    private void serve() {
        byte[] buffer = new byte[9000];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                Message query = new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                Record question = query.getQuestion();
                if (question == null || question.getType() != Type.PTR || !question.getName().equals(TYPE)) continue;
                byte[] reply = answer(query).toWire();
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException unreadable) {
                // not a DNS message: ignored
            }
        }
    }

    private Message answer(Message query) {
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.AA);
        reply.addRecord(query.getQuestion(), Section.QUESTION);
        reply.addRecord(new PTRRecord(TYPE, DClass.IN, TTL, instance), Section.ANSWER);
        reply.addRecord(new SRVRecord(instance, DClass.IN, TTL, 0, 0, servicePort, target), Section.ADDITIONAL);
        reply.addRecord(new TXTRecord(instance, DClass.IN, TTL, List.of("fn=" + fn)), Section.ADDITIONAL);
        reply.addRecord(new ARecord(target, DClass.IN, TTL, socket.getLocalAddress()), Section.ADDITIONAL);
        return reply;
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        try (ConnectDevice device = new ConnectDevice(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]))) {
            System.out.println("device " + device.instance + " (fn " + args[2] + ") answers on 127.0.0.1:" + args[0]);
            Thread.currentThread().join();
        }
    }
}
