import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;

/** Frame header, byte order and length checks of outgoing and incoming frames. */
public class FramingTest extends WireTest {
    @Test
    public void finishWritesLengthAndCommandAndSendBytesDropsAMismatch() throws Exception {
        // sendItemUse starts its frame with a placeholder size of 0.
        handler.sendItemUse(0x12345678, (short) 0x4321);
        Frame f = receive();
        assertEquals(524, f.command);
        // The placeholder is replaced by the real size: a 4-byte int plus a 2-byte short make 6.
        assertEquals(6, f.body.length);
        assertEquals(0x12345678, f.i());
        assertEquals(0x4321, f.s());

        // The hand-built proxy reply: length 9, command 10001, marker 2, session id big-endian.
        ClientState.sessionId = 0x01020304;
        deliver(10000, new Payload().b(1));
        f = receive();
        assertEquals(10001, f.command);
        // Marker 2, then 0x01020304 with the high byte first.
        assertTrue(Arrays.equals(new byte[] {2, 1, 2, 3, 4}, f.body));

        // A header saying 20 bytes on an 8-byte frame is counted but not sent.
        Method sendBytes = PacketHandler.class.getDeclaredMethod("sendBytes", byte[].class, int.class);
        sendBytes.setAccessible(true);
        long sent = ServerInfo.bytesSent;
        sendBytes.invoke(handler, new byte[] {0, 20, 0, 99, 1, 2, 3, 4}, 8);
        // The counter grows by the 20 the header states, not by the 8 bytes passed.
        assertEquals(sent + 20, ServerInfo.bytesSent);
        // A later frame still goes out, so the dropped one leaves the link usable.
        handler.sendHeartbeat();
        assertEquals(519, receive().command);
    }

    @Test
    public void stringLengthPastTheFrameEndReadsEmpty() throws Exception {
        GameState.messageQueue.removeAllElements();
        // A length of 50 with only 3 bytes left reads as "". The next frame reads normally.
        deliver(4300, new Payload().i(50).raw("abc".getBytes()));
        deliver(4300, new Payload().str4("abc"));
        assertEquals(Arrays.asList("", "abc"), GameState.messageQueue);
    }

    @Test
    public void unknownCommandIsSkippedAndAThrowingHandlerEndsOnlyThatCall() throws Exception {
        GameState.messageQueue.removeAllElements();
        send(12345, new Payload().i(7));
        send(4300, new Payload().str4("next"));
        // 4300 with no body throws inside the handler; the frame queued behind it waits.
        send(4300, null);
        send(4300, new Payload().str4("after"));
        // Each checkTimeout call runs queued frames until one throws. 12345 is skipped, and
        // "after" waits for the next call.
        Thread.sleep(300);
        handler.checkTimeout();
        assertEquals(Arrays.asList("next"), GameState.messageQueue);
        handler.checkTimeout();
        assertEquals(Arrays.asList("next", "after"), GameState.messageQueue);
    }
}
