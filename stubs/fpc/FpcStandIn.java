// Stand-in for a Lenovo NeXtScale FPC (Fan and Power Controller), a device that can't be had here: a UDP program
// that answers the plug-in's IPMI requests in the datagram format of the stand-in client ni.ipmilib.AsyncIpmiInterfaceImpl.
// Run: java -cp target/classes fpc.FpcStandIn [--option value ...]; a test starts it with FpcStandIn.start(options).
package fpc;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FpcStandIn implements Closeable {
    static final int OPEN = 1, CLOSE = 3;

    private final Map<String, String> options = new LinkedHashMap<>();
    private final Set<Integer> sessions = ConcurrentHashMap.newKeySet();
    private final DatagramSocket socket;
    private int lastSession;
    private int powerIndex;
    private Thread thread;
    /** The capping value and state as the FPC received them. */
    public volatile int cappingValue = -1;
    public volatile boolean cappingEnabled;

    public static void main(String[] args) throws IOException {
        new FpcStandIn(args).run();
    }

    /** Starts the stand-in on a thread of its own, as a test does. */
    public static FpcStandIn start(String... args) throws IOException {
        FpcStandIn fpc = new FpcStandIn(args);
        fpc.thread = new Thread(fpc::run, "fpc-stand-in");
        fpc.thread.setDaemon(true);
        fpc.thread.start();
        return fpc;
    }

    public FpcStandIn(String... args) throws IOException {
        String[] defaults = { "address", "127.0.0.1", "port", "623", "user", "admin", "password", "secret",
                "name", "NeXtScale n1200", "mac", "08:94:ef:12:34:56", "firmware", "2.05", "capping-min", "300",
                "capping-max", "3000", "power", "400/450/500,380/420/520" };
        for (int i = 0; i < defaults.length; i += 2) {
            options.put(defaults[i], defaults[i + 1]);
        }
        for (int i = 0; i < args.length; i += 2) {
            String name = args[i].replaceFirst("^--", "");
            if (!options.containsKey(name) || i + 1 == args.length) {
                throw new IllegalArgumentException("usage: --option value ...; options with their defaults: " + options);
            }
            options.put(name, args[i + 1]);
        }
        socket = new DatagramSocket(new InetSocketAddress(options.get("address"), number("port")));
        System.out.println("FPC stand-in on " + socket.getLocalSocketAddress() + " with " + options);
    }

    @Override
    public void close() throws IOException {
        socket.close();
        try {
            // the port is free once the receiving thread has left
            thread.join(2000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private int number(String option) {
        return Integer.parseInt(options.get(option));
    }

    private void run() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (packet.getLength() < 6) {
                continue;
            }
            ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength());
            byte kind = in.get();
            byte seq = in.get();
            int session = in.getInt();
            int status = 0;
            byte[] answer = new byte[0];
            if (kind == OPEN) {
                int cipherSuite = in.get() & 0xff;
                String user = text(in);
                if (user.equals(options.get("user")) && text(in).equals(options.get("password"))) {
                    session = ++lastSession;
                    sessions.add(session);
                    print("Session " + session + " opened for " + user + ", cipher suite "
                            + (cipherSuite == 255 ? "auto" : cipherSuite));
                } else {
                    status = 1;
                    print("Session refused for " + user + ": wrong user or password");
                }
            } else if (!sessions.contains(session)) {
                status = 1;
                print("Refused: no session " + session);
            } else if (kind == CLOSE) {
                sessions.remove(session);
                print("Session " + session + " closed");
            } else {
                int netFn = in.get() & 0xff;
                int command = in.get() & 0xff;
                byte[] data = new byte[in.remaining()];
                in.get(data);
                answer = answer(netFn, command, data);
            }
            ByteBuffer out = ByteBuffer.allocate(7 + answer.length).put(kind).put(seq).putInt(session)
                    .put((byte) status).put(answer);
            try {
                socket.send(new DatagramPacket(out.array(), out.capacity(), packet.getSocketAddress()));
            } catch (IOException e) {
                print("Cannot answer: " + e);
            }
        }
    }

    private static String text(ByteBuffer in) {
        byte[] bytes = new byte[in.get() & 0xff];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void print(String line) {
        System.out.println("FPC: " + line);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private synchronized byte[] answer(int netFn, int command, byte[] data) {
        String[] firmware = options.get("firmware").split("\\.");
        int major = Integer.parseInt(firmware[0]);
        int minor = Integer.parseInt(firmware[1]);
        switch (netFn << 8 | command) {
        case 0x0601:
            print("Get Device ID: firmware " + options.get("firmware"));
            // This answer has only 6 bytes, from the completion code through the IPMI version. An
            // IPMI Get Device ID answer goes on with additional device support, manufacturer ID
            // and product ID, which are missing here.
            return bytes(0, 0x20, 0x01, major, minor / 10 << 4 | minor % 10, 0x02);
        // The request's channel and parameter selector are ignored, so the MAC comes back for any
        // parameter. An IPMI BMC answers with the parameter that was asked for.
        case 0x0c02:
            print("Get LAN Configuration Parameters: MAC " + options.get("mac"));
            ByteBuffer mac = ByteBuffer.allocate(8).put(bytes(0, 0x11));
            for (String part : options.get("mac").split(":")) {
                mac.put((byte) Integer.parseInt(part, 16));
            }
            return mac.array();
        // The parameter, set and block selectors are ignored, and the whole name comes back in one
        // answer. An IPMI BMC returns the parameter that was selected.
        case 0x0659:
            byte[] name = options.get("name").getBytes(StandardCharsets.US_ASCII);
            print("Get System Info Parameters: system name " + options.get("name"));
            return ByteBuffer.allocate(5 + name.length).put(bytes(0, 0x11, 0, 0, name.length)).put(name).array();
        case 0x32a8:
            print("Get FPC Status: FPC " + options.get("firmware"));
            return bytes(0, major, minor, 1, 0, 1, '0', '1');
        case 0x3290:
            if (data.length < 1 || data[0] != 1) {
                print("Get PSU Data: not AC-IN, 0xCC");
                return bytes(0xCC);
            }
            String[] readings = options.get("power").split(",");
            String[] reading = readings[powerIndex++ % readings.length].split("/");
            int min = Integer.parseInt(reading[0]), avg = Integer.parseInt(reading[1]), max = Integer.parseInt(reading[2]);
            print("Get PSU Data (AC-IN): min " + min + " W, avg " + avg + " W, max " + max + " W");
            return bytes(0, min, min >> 8, avg, avg >> 8, max, max >> 8);
        case 0x329d:
            int cappingMin = number("capping-min"), cappingMax = number("capping-max");
            print("Get power capping capacity: min " + cappingMin + " W, max " + cappingMax + " W");
            return bytes(0, cappingMin, cappingMin >> 8, cappingMax, cappingMax >> 8);
        case 0x329e:
            int value = (data[1] & 0xff) | (data[2] & 0xff) << 8;
            if (value < number("capping-min") || value > number("capping-max")) {
                print("Set power capping value " + value + " W: out of range, 0xC9");
                return bytes(0xC9);
            }
            cappingValue = value;
            print("Set power capping value: " + value + " W");
            return bytes(0);
        case 0x329f:
            cappingEnabled = data[1] == 1;
            print("Set power saving state: capping " + (cappingEnabled ? "enabled" : "disabled") + ", saving mode " + data[2]);
            return bytes(0);
        default:
            print(String.format("netFn 0x%02x command 0x%02x %s: not supported, 0xC1", netFn, command, Arrays.toString(data)));
            return bytes(0xC1);
        }
    }
}
