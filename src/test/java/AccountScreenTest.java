import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Account screen 81, its server and character pages. */
public class AccountScreenTest extends WireTest {
    /** 1952 fills the server and character page and opens screen 81; writeByteTriple [1952] asks for a page. */
    @Test
    public void pageFilledAndRequested() throws Exception {
        // Reset so that a page number left by another test cannot shift what 1952 fills.
        GameState.pageNumber = 0;
        // 0x85 sets the top bit, which is read as sex 1. The server name gets its 1-based number,
        // "1.East".
        deliver(1952, new Payload().b(0).b(1).b(0).b(1).i(9).str4("East").b(1).i(44).str4("Cy").b(3).b(2).b(0x85));
        assertEquals(9, Account.serverIds[0]);
        assertEquals("1.East", Account.serverNames[0]);
        Player c = (Player) Account.characters.elementAt(0);
        assertEquals("Cy", c.name);
        assertEquals(1, c.sex);
        assertEquals(0, c.status);
        assertEquals(81, GameState.screen);
        assertEquals(4, Account.state);
        handler.writeByteTriple((byte) 1, 2, 3);
        Frame f = receive();
        assertEquals(1952, f.command);
        assertArrayEquals(new Payload().b(1).b(2).b(3).bytes(), f.body);
        // the listing senders carry the caller's values (button 116 makes the flag kind 1)
        handler.sendNamedAction((byte) 1, "Cy", (byte) 2, (byte) 0, 4, (byte) 6, (byte) 7, (byte) 8, (byte) 9,
                (byte) 10, 116);
        f = receive();
        assertEquals(2900, f.command);
        // The 4 passed goes out as 5. The leading 8 is written by the sender itself.
        assertArrayEquals(new Payload().b(8).b(1).str("Cy").b(2).b(1).s(5).b(6).b(7).b(8).b(9).b(10).bytes(), f.body);
        handler.writeItemCount(0, (byte) 3);
        // Index 0 goes out as 1. The two counters differ only in the lead byte, 10 or 11.
        assertArrayEquals(new Payload().b(10).s(1).b(3).bytes(), receive().body);
        handler.writeItemCountAlt(1, (byte) 4);
        assertArrayEquals(new Payload().b(11).s(2).b(4).bytes(), receive().body);
    }
}
