import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Notices and alerts, and the 11xx request and result notices. */
public class NoticeTest extends WireTest {
    /** 2502 goes to the message line, 1501 to the alert; text after "$" is dropped. */
    @Test
    public void serverTextsShown() throws Exception {
        deliver(2502, new Payload().str4("Storm$x"));
        assertEquals("Storm", GameState.messages.lastElement());
        deliver(1501, new Payload().str4("Rain"));
        assertEquals("Rain", GameState.alert);
    }

    /** 1118 rank change stores the rank and replies 1119; sendValues [1125]. */
    @Test
    public void rankChangeRepliesAndValuesSent() throws Exception {
        GameState.player = new Player();
        // The 1119 reply carries this id first.
        GameState.player.id = 8;
        deliver(1118, new Payload().i(3).b(1).i(42).i(6));
        assertEquals(42, GameState.player.rank);
        Frame f = receive();
        assertEquals(1119, f.command);
        // Id 8, then the first and last values of 1118. The rank 42 is only kept locally.
        assertArrayEquals(new Payload().i(8).i(3).i(6).bytes(), f.body);
        handler.sendValues(1, 2, 3, 4);
        f = receive();
        assertEquals(1125, f.command);
        assertArrayEquals(new Payload().i(1).i(2).i(3).i(4).bytes(), f.body);
    }
}
