/*
 * Checks two link rules. checkTimeout leaves a connect that is still pending (state 2) alone 29
 * seconds after startTime and closes it to state 0 past 30 seconds. disconnect clears the
 * connection and the connected, connecting and online flags, so a later sendTimeSync writes
 * nothing to the peer stream.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;
import org.junit.Test;

/** The connect timeout of checkTimeout and what disconnect leaves behind. */
public class LinkStateTest extends WireTest {
    @Test
    public void pendingConnectIsClosedOnlyAfterThirtySeconds() throws Exception {
        // A listener whose backlog is full drops new connects, so they stay pending (state 2).
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Connects are opened until one times out, which shows that the one-slot backlog is full.
        // Every socket is kept so that the finally block can close it.
        Vector fillers = new Vector();
        try {
            for (int i = 0; i < 10; i++) {
                Socket s = new Socket();
                fillers.addElement(s);
                try {
                    s.connect(full.getLocalSocketAddress(), 300);
                } catch (SocketTimeoutException e) {
                    break;
                }
            }
            handler.openConnection("127.0.0.1:" + full.getLocalPort(), true, null);
            Thread.sleep(300);
            // startTime is moved back instead of waiting. At 29000 ms the connect is still under
            // the limit, and at 31000 ms it is over it.
            handler.startTime = GameState.currentTime() - 29000;
            handler.checkTimeout();
            assertEquals(2, handler.connection.state);
            handler.startTime = GameState.currentTime() - 31000;
            handler.checkTimeout();
            assertEquals(0, handler.connection.state);
        } finally {
            for (int i = 0; i < fillers.size(); i++) {
                ((Socket) fillers.elementAt(i)).close();
            }
            full.close();
        }
    }

    @Test
    public void disconnectDropsTheLinkAndTheOnlineFlags() throws Exception {
        Constants.connecting = true;
        ClientState.online = true;
        handler.disconnect();
        assertNull(handler.connection);
        assertFalse(GameState.isConnected());
        assertFalse(Constants.connecting);
        assertFalse(ClientState.online);
        handler.sendTimeSync();
        // A read returning -1 means the peer stream has ended, so the time sync sent after the
        // disconnect never reached it.
        assertEquals(-1, in.read());
    }
}
