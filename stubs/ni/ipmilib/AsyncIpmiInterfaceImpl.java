// Stand-in for the IPMI client library ni.ipmilib (it can't be had here): only the members that the plug-in calls.
//
// It speaks a plain UDP format of its own with fpc.FpcStandIn, not RMCP+. Every datagram is
//   kind (1 byte), sequence (1 byte), session id (4 bytes, big-endian), body
// From the client:
//   kind 1 session open: cipher suite (255 = auto), then user, password and key, each a length byte and UTF-8 bytes
//   kind 2 request:      netFn, command, data bytes
//   kind 3 session close: no body
// From the FPC, with the kind and sequence of the datagram that it answers and the session id:
//   status (0 = done; 1 = refused: wrong user or password, or no such session), then for a request the
//   answer's bytes, completion code first.
// Answers reach the handlers on the client's own worker thread, never on the caller's.
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import ni.ipmilib.utils.IpmiPayloadResponse;

public class AsyncIpmiInterfaceImpl implements AsyncIpmiInterface {
    static final int OPEN = 1, REQUEST = 2, CLOSE = 3, AUTO = 255;

    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ipmi-worker");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Integer, Request> pending = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private DatagramSocket socket;
    private InetSocketAddress fpc;
    private volatile int session;
    private int timeout = 3;
    private String user = "", password = "", key = "";
    private int cipherSuite = AUTO;
    private volatile byte[] firmwareVersion = new byte[2];

    private static final class Request {
        final int kind;
        final NodeCommEventHandler handler;
        final Consumer<byte[]> onAnswer;
        ScheduledFuture<?> timer;

        Request(int kind, NodeCommEventHandler handler, Consumer<byte[]> onAnswer) {
            this.kind = kind;
            this.handler = handler;
            this.onAnswer = onAnswer;
        }

        void fail(String message) {
            handler.handleEvent(null, new PluginCommunicationException(message));
        }
    }

    public void init(String address, String port) throws PluginInitializationException {
        if (address == null || address.isEmpty()) {
            throw new PluginInitializationException("No FPC address given");
        }
        try {
            fpc = new InetSocketAddress(InetAddress.getByName(address), Integer.parseInt(port));
            if (socket != null) {
                socket.close();
            }
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new PluginInitializationException("Cannot reach FPC " + address + ": " + e);
        }
        final DatagramSocket receiving = socket;
        Thread receiver = new Thread(() -> receive(receiving), "ipmi-receiver " + address);
        receiver.setDaemon(true);
        receiver.start();
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public void setAuthenticationParams(String address, String user, String password, String key) {
        setAuthenticationParams(address, user, password, key, AUTO);
    }

    public void setAuthenticationParams(String address, String user, String password, String key, int cipherSuite) {
        this.user = user;
        this.password = password;
        this.key = key;
        this.cipherSuite = cipherSuite;
    }

    public void connect(final NodeCommEventHandler handler) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(cipherSuite);
        for (String text : new String[] { user, password, key }) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            body.write(bytes.length);
            body.write(bytes, 0, bytes.length);
        }
        session = 0;
        send(OPEN, body.toByteArray(), handler, opened -> request(0x06, 0x01, new byte[0], handler, answer -> {
            if (answer.length < 5 || answer[0] != 0) {
                failed(handler, "Get Device ID", answer);
                return;
            }
            firmwareVersion = new byte[] { (byte) (answer[3] & 0x7f), (byte) ((answer[4] >> 4 & 0x0f) * 10 + (answer[4] & 0x0f)) };
            handler.handleEvent(null, null);
        }));
    }

    public void disconnect(final NodeCommEventHandler handler) {
        send(CLOSE, new byte[0], handler, closed -> {
            session = 0;
            handler.handleEvent(null, null);
        });
    }

    public byte[] getFirmwareVersion() {
        return firmwareVersion;
    }

    public void getMacAddress(final NodeCommEventHandler handler) {
        request(0x0c, 0x02, new byte[] { 1, 5, 0, 0 }, handler, answer -> {
            if (answer.length < 8 || answer[0] != 0) {
                failed(handler, "Get LAN Configuration Parameters", answer);
                return;
            }
            StringBuilder mac = new StringBuilder();
            for (int i = 2; i < 8; i++) {
                mac.append(i > 2 ? ":" : "").append(String.format("%02x", answer[i] & 0xff));
            }
            handler.handleEvent(mac.toString(), null);
        });
    }

    public void sendRequest(int netFn, int command, byte[] data, final NodeCommEventHandler handler) {
        request(netFn, command, data, handler, answer -> handler.handleEvent(new IpmiPayloadResponse(answer), null));
    }

    private static void failed(NodeCommEventHandler handler, String command, byte[] answer) {
        handler.handleEvent(null, new PluginOperationFailedException(command + " failed"
                + (answer.length > 0 ? String.format(" with completion code 0x%02X", answer[0]) : "")));
    }

    private void request(int netFn, int command, byte[] data, NodeCommEventHandler handler, Consumer<byte[]> onAnswer) {
        byte[] body = new byte[data.length + 2];
        body[0] = (byte) netFn;
        body[1] = (byte) command;
        System.arraycopy(data, 0, body, 2, data.length);
        send(REQUEST, body, handler, onAnswer);
    }

    private void send(int kind, byte[] body, NodeCommEventHandler handler, Consumer<byte[]> onAnswer) {
        final Request request = new Request(kind, handler, onAnswer);
        if (kind != OPEN && session == 0) {
            worker.execute(() -> request.fail("No IPMI session open with the FPC"));
            return;
        }
        final int seq = sequence.incrementAndGet() & 0xff;
        pending.put(seq, request);
        request.timer = worker.schedule(() -> {
            if (pending.remove(seq, request)) {
                request.fail("No answer from the FPC at " + fpc + " within " + timeout + " s");
            }
        }, timeout, TimeUnit.SECONDS);
        ByteBuffer datagram = ByteBuffer.allocate(6 + body.length).put((byte) kind).put((byte) seq).putInt(session).put(body);
        try {
            socket.send(new DatagramPacket(datagram.array(), datagram.capacity(), fpc));
        } catch (IOException e) {
            if (pending.remove(seq, request)) {
                request.timer.cancel(false);
                worker.execute(() -> request.fail("Cannot send to the FPC at " + fpc + ": " + e));
            }
        }
    }

    private void receive(DatagramSocket receiving) {
        byte[] buffer = new byte[1024];
        while (!receiving.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                receiving.receive(packet);
            } catch (IOException e) {
                return;
            }
            final Request request = packet.getLength() < 7 ? null : pending.remove(buffer[1] & 0xff);
            if (request == null) {
                continue;
            }
            request.timer.cancel(false);
            final int answerSession = ByteBuffer.wrap(buffer, 2, 4).getInt();
            final boolean refused = buffer[6] != 0;
            final byte[] answer = Arrays.copyOfRange(buffer, 7, packet.getLength());
            worker.execute(() -> {
                if (refused) {
                    request.fail(request.kind == OPEN ? "IPMI session refused by the FPC: wrong user or password"
                            : "No IPMI session open with the FPC");
                    return;
                }
                if (request.kind == OPEN) {
                    session = answerSession;
                }
                request.onAnswer.accept(answer);
            });
        }
    }
}
