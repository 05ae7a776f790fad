import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;

/**
 * Base of the handler tests: opens a server socket on 127.0.0.1, lets a PacketHandler connect
 * to it as the start does, writes frames from the server side and reads the frames the client sends.
 */
public abstract class WireTest {
    protected ServerSocket server;
    protected Socket peer;
    protected DataInputStream in;
    protected OutputStream out;
    protected PacketHandler handler;

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        handler = new PacketHandler();
        GameState.packets = handler;
        handler.connect("127.0.0.1:" + server.getLocalPort(), true);
        peer = server.accept();
        peer.setSoTimeout(5000);
        in = new DataInputStream(peer.getInputStream());
        out = peer.getOutputStream();
        pumpUntil(() -> handler.isConnected());
    }

    @After
    public void close() throws Exception {
        handler.disconnect();
        peer.close();
        server.close();
    }

    /** Writes one frame: big-endian header (total length, command), then the payload. */
    protected void send(int command, Payload payload) throws Exception {
        byte[] body = payload == null ? new byte[0] : payload.bytes();
        int length = body.length + 4;
        out.write(new byte[] {(byte) (length >> 8), (byte) length, (byte) (command >> 8), (byte) command});
        out.write(body);
        out.flush();
    }

    /**
     * Sends a frame and lets the handler drain it: a latency echo (-257) follows it, and frames are
     * handled in order, so once the echo has set the latency the frame before it was handled too.
     */
    protected void deliver(int command, Payload payload) throws Exception {
        send(command, payload);
        GameState.latency = -1;
        send(-257, new Payload().i((int) GameState.currentTime()));
        pumpUntil(() -> GameState.latency >= 0);
    }

    /** Calls checkTimeout(), as the start does every 50 ms, until the condition holds (5 s at most). */
    protected void pumpUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            handler.checkTimeout();
            Thread.sleep(5);
        }
    }

    /** Reads the next frame the client sent: its command and payload. */
    protected Frame receive() throws Exception {
        int length = in.readUnsignedShort();
        int command = in.readShort();
        byte[] body = new byte[length - 4];
        in.readFully(body);
        return new Frame(command, body);
    }

    /** A little-endian payload builder, as the handler's readers expect. */
    protected static final class Payload {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Payload b(int v) {
            buf.write(v);
            return this;
        }

        Payload s(int v) {
            return b(v).b(v >> 8);
        }

        Payload i(int v) {
            return s(v).s(v >> 16);
        }

        /** String with a one-byte length (readVarString). */
        Payload str(String v) {
            byte[] s = v.getBytes(StandardCharsets.UTF_8);
            b(s.length);
            buf.write(s, 0, s.length);
            return this;
        }

        /** String with a two-byte length (readVarShortString). */
        Payload str2(String v) {
            byte[] s = v.getBytes(StandardCharsets.UTF_8);
            s(s.length);
            buf.write(s, 0, s.length);
            return this;
        }

        /** String with a four-byte length (readString). */
        Payload str4(String v) {
            byte[] s = v.getBytes(StandardCharsets.UTF_8);
            i(s.length);
            buf.write(s, 0, s.length);
            return this;
        }

        Payload raw(byte[] v) {
            buf.write(v, 0, v.length);
            return this;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }

    /** A frame read from the client: its command and a little-endian reader over its payload. */
    protected static final class Frame {
        final int command;
        final byte[] body;
        private int pos;

        Frame(int command, byte[] body) {
            this.command = command;
            this.body = body;
        }

        int b() {
            return body[pos++];
        }

        int s() {
            return (short) (body[pos++] & 0xff | body[pos++] << 8);
        }

        int i() {
            return s() & 0xffff | s() << 16;
        }

        String str() {
            int n = body[pos++] & 0xff;
            String v = new String(body, pos, n, StandardCharsets.UTF_8);
            pos += n;
            return v;
        }
    }
}
