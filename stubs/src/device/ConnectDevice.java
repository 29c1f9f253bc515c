/*
 * Stand-in for a Tidal Connect device on the PC (its mDNS responder, which can't be had here): on a
 * UDP port of this machine it answers a question for PTR _tidalconnect._tcp.local. with the PTR,
 * SRV, TXT (fn) and A records of its one instance, and ignores any other.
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
import java.util.Arrays;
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

    private final DatagramSocket socket;
    private final List<Record> records;

    /** Answers on 127.0.0.1:port until closed. */
    public ConnectDevice(int port, String instance, String fn, int servicePort) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        // Each byte of the instance label as \DDD, so that spaces and dots stay in the one label.
        StringBuilder label = new StringBuilder();
        for (byte b : instance.getBytes(StandardCharsets.UTF_8)) label.append(String.format("\\%03d", b & 0xff));
        Name name = new Name(label.toString(), TYPE);
        Name target = Name.fromString("device-" + socket.getLocalPort() + ".local.");
        records = List.of(
                new PTRRecord(TYPE, DClass.IN, 120, name),
                new SRVRecord(name, DClass.IN, 120, 0, 0, servicePort, target),
                new TXTRecord(name, DClass.IN, 120, List.of("fn=" + fn)),
                new ARecord(target, DClass.IN, 120, socket.getLocalAddress()));
        Thread thread = new Thread(this::serve, "connect-device-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[9000];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                Record question = query.getQuestion();
                if (question == null || question.getType() != Type.PTR || !question.getName().equals(TYPE)) continue;
                Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(Flags.QR);
                reply.addRecord(question, Section.QUESTION);
                for (Record record : records) reply.addRecord(record, record == records.get(0) ? Section.ANSWER : Section.ADDITIONAL);
                byte[] wire = reply.toWire();
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException notDns) {
                // ignored
            }
        }
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        try (ConnectDevice device = new ConnectDevice(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]))) {
            System.out.println("device " + args[1] + " (fn " + args[2] + ") answers on 127.0.0.1:" + args[0]);
            Thread.currentThread().join();
        }
    }
}
