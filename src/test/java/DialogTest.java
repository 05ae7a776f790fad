import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** NPC and script dialogs, the bulletin board, events and activities. */
public class DialogTest extends WireTest {
    /**
     * 2251 opens a script dialog with its menu and path; sendMapInteract [2250] sends the
     * path; an NPC dialog (611) opens with its own title and text.
     */
    @Test
    public void scriptDialogOpensAndInteractSendsPath() throws Exception {
        deliver(2251, new Payload().i(77).str4("Sage").b(1).b(0).s(0).str4("Pick").b(1).str("Yes").s(0).i(5)
                .s(1).i(99));
        assertEquals(77, GameState.dialogId);
        assertEquals("Sage", GameState.dialogTitle);
        assertEquals("Pick", GameState.dialogText);
        assertEquals(73, GameState.screen);
        assertEquals("Yes", GameState.menu.labels[0]);
        assertEquals(5, GameState.menu.values[0]);
        handler.sendMapInteract(3, 4);
        Frame f = receive();
        assertEquals(2250, f.command);
        // The path from 2251 (a count of 1 and the value 99) follows the two arguments unchanged.
        assertArrayEquals(new Payload().i(3).i(4).s(1).i(99).bytes(), f.body);

        // An NPC dialog (611) with no NPC after a prompt (1051) keeps no title of the prompt.
        GameState.dialogNpc = null;
        GameState.closeDialog();
        deliver(1051, new Payload().i(12).i(34).str("Ann").str("Reds"));
        deliver(611, new Payload().b(0).str2("Hello").b(0).i(0).b(0));
        // Null rather than "Ann" or "Reds": with no NPC set, 611 drops the prompt's title.
        assertNull(GameState.dialogTitle);
        assertEquals("Hello", GameState.dialogText);

        // A row update (2506) for a row the list dialog does not hold still passes its cells.
        GameState.openMenu(56);
        // Emptied and given two columns, so the two cells of 2506 have somewhere to go.
        ListDialog.clear();
        ListDialog.setColumns(new String[] {"A", "B"}, new int[] {1, 1}, 0);
        // Row 9 is not in the list, yet its subtitle "Sub" is still taken.
        deliver(2506, new Payload().i(9).str("p").str("q").b(1).str("Sub"));
        GameState.closeMenus();
        assertEquals("Sub", ListDialog.subtitle);
    }

    /** 2404 lists the posts sorted by state and opens menu 64; sendRequestList [2407]. */
    @Test
    public void boardListSortedAndRequested() throws Exception {
        // Menus are closed first, so menu 64 being open is due to 2404 alone.
        GameState.closeMenus();
        deliver(2404, new Payload().b(2).i(1).i(0).str("Old").str("Al").b(2).i(2).i(4).str("New").str("Bo").b(1));
        assertEquals(2, Board.entries.size());
        // New has state 1 and Old has state 2, so the lower state sorts first. Fields are joined
        // by "^".
        assertEquals("2^4^New^Bo^1", Board.entries.elementAt(0));
        assertTrue(GameState.isEnabled(64));
        handler.sendRequestList(6);
        Frame f = receive();
        assertEquals(2407, f.command);
        assertArrayEquals(new Payload().i(6).bytes(), f.body);
    }

    /** 3004 event dialog with its options; sendEventChoice [3005] answers with event, page and step. */
    @Test
    public void eventDialogAndChoice() throws Exception {
        deliver(3004, new Payload().i(500).str("Fair").str("d").s(2).s(3).b(1).str("n").s(0).s(9).s(4).b(1).i(423)
                .str("Go"));
        assertEquals("Fair", GameState.eventTitle);
        // Option labels get their 1-based number, as in "1.Go".
        assertEquals("1.Go", GameState.eventOptionLabels[0]);
        assertTrue(GameState.eventReady);
        handler.sendEventChoice(7);
        Frame f = receive();
        assertEquals(3005, f.command);
        // Event 500 and page 2 come from 3004, then the step as a 4-byte int, then the choice 7.
        assertArrayEquals(new Payload().i(500).s(2).i(4).i(7).bytes(), f.body);
    }
}
