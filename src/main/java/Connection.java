import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * A socket link to a server: connects in the background, a reader thread queues whole frames
 * (4-byte header: total length including the header, then the command, both 16-bit big-endian).
 */
public class Connection implements Runnable {
    /** Run flag of the reader thread; cleared by close(). */
    public volatile boolean active = true;
    /** True while frames can be exchanged; the handler also sets it after a proxy handshake. */
    public volatile boolean connected;
    /** 2 while the connect is pending, 1 while open, 0 once closed or failed. */
    public volatile int state = 2;

    private final String address;
    private final boolean persistent;
    private Socket socket;
    private OutputStream out;
    /** Received frames, oldest first. */
    private final Vector frames = new Vector();
    /** Frames sent before the socket came up; written as soon as it does. */
    private final Vector pending = new Vector();

    /**
     * Starts connecting to address ("host:port") and returns at once. A persistent link asks
     * the socket to keep itself alive. The options are not used (every caller passes null).
     */
    public Connection(String address, boolean persistent, String[] options) {
        this.address = address;
        this.persistent = persistent;
        // The socket opens on this thread, so the constructor never waits on the network.
        Thread reader = new Thread(this, "connection " + address);
        // A daemon thread, so an open link does not keep the program running.
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects, then reads frames into the queue until the link ends or close() is called. */
    public void run() {
        try {
            // Split at the last colon; the part after it, trimmed, is the port.
            int colon = address.lastIndexOf(':');
            Socket s = new Socket();
            // Checked under the lock, so a close() during start-up stops the connect and shut()
            // can see the socket to close.
            synchronized (this) {
                if (!active) {
                    return;
                }
                socket = s;
            }
            s.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1).trim())));
            s.setKeepAlive(persistent);
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Under the lock, so no send() runs between flushing the queued frames and state
            // turning 1; frames keep their order.
            synchronized (this) {
                if (!active) {
                    return;
                }
                out = s.getOutputStream();
                for (int i = 0; i < pending.size(); i++) {
                    out.write((byte[]) pending.elementAt(i));
                }
                out.flush();
                pending.removeAllElements();
                state = 1;
                connected = true;
            }
            while (active) {
                int length = in.readUnsignedShort();
                // A length under 4 cannot hold the header; the link is dropped.
                if (length < 4) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] frame = new byte[length];
                // The two length bytes already read are put back, so each frame keeps its whole
                // header.
                frame[0] = (byte) (length >> 8);
                frame[1] = (byte) length;
                // Blocks until the whole frame has arrived.
                in.readFully(frame, 2, length - 2);
                frames.addElement(frame);
            }
        } catch (Exception e) {
            // A failed connect or a closed link; frames already queued can still be received.
        } finally {
            shut();
        }
    }

    /** Closes the socket and marks the link down, keeping the frames already received. */
    private synchronized void shut() {
        // State 0 also makes later send() calls do nothing.
        state = 0;
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    /** Returns the next whole frame, header included, or null when none is queued. Never blocks. */
    public byte[] receive() {
        // Locks the Vector itself, the monitor its own addElement uses, so the reader cannot add
        // between the check and the removal.
        synchronized (frames) {
            if (frames.isEmpty()) {
                return null;
            }
            byte[] frame = (byte[]) frames.elementAt(0);
            frames.removeElementAt(0);
            return frame;
        }
    }

    /** Sends a copy of data[0..size); frames sent while connecting go out once the socket is up. */
    public synchronized void send(byte[] data, int size) {
        byte[] copy = new byte[size];
        System.arraycopy(data, 0, copy, 0, size);
        // Frames are queued while connecting and dropped once the link is closed.
        if (state == 2) {
            pending.addElement(copy);
        } else if (state == 1) {
            try {
                out.write(copy);
                out.flush();
            } catch (IOException e) {
                // A failed write closes the link.
                shut();
            }
        }
    }

    public boolean isConnected() {
        // The handler may set connected, but a closed link never reports connected.
        return connected && state != 0;
    }

    /** Stops the link and drops the frames not yet received; may be called more than once. */
    public void close() {
        active = false;
        shut();
        // Frames still queued are dropped here, unlike when the link ends by itself.
        frames.removeAllElements();
    }

    /** Frees the socket, stream and queues after close(); may be called more than once. */
    public synchronized void release() {
        close();
        pending.removeAllElements();
        socket = null;
        out = null;
    }

    /** Total frame length from the header, including the 4 header bytes. */
    public static int frameLength(byte[] frame) {
        // E.g. bytes 0x01 0x0A give 266.
        return (frame[0] & 0xff) << 8 | frame[1] & 0xff;
    }

    /** Command id from the header, as a signed 16-bit value. */
    public static int frameCommand(byte[] frame) {
        // Cast to short, so 0xFFFF reads as -1.
        return (short) ((frame[2] & 0xff) << 8 | frame[3] & 0xff);
    }

    public static int readLength(byte[] frame) {
        return frameLength(frame);
    }
}
