import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Item records of variable length read back to back, and a text template with two values. */
public class RecordRulesTest extends WireTest {
    @Test
    public void secondItemRecordStartsWhereTheFirstEnded() throws Exception {
        GameState.player = new Player();
        GameState.chatBox = new ChatBox();
        // The first record has one attribute (group 0, attribute 1), one extended value and
        // the owner/description part; the second has none of them.
        deliver(950, new Payload().b(0).b(20).b(2)
                .s(301).b(3).b(0).s(5).s(99).s(1).b(0).str("Potion").i(10).b(1).b(4).i(7).b(1).i(8)
                .b(1).str("Ann").str("Old")
                .s(302).b(4).b(0).s(1).s(1).s(1).b(0).str("Rope").i(2).b(0).b(0).b(0));
        Item2 first = GameState.inventory.getItem(3);
        // The byte 4 is attribute 1 shifted left by 2, in group 0.
        assertEquals(7, first.attributes[0][1]);
        assertEquals(8, first.extAttributes[0]);
        assertEquals("Old", first.description);
        // Slot 4 reads correctly only if every optional part of the first record was consumed.
        Item2 second = GameState.inventory.getItem(4);
        assertEquals(302, second.itemId);
        assertEquals("Rope", second.name);
    }

    @Test
    public void twoNamesFillTheTemplateInOrder() throws Exception {
        GameState.closeDialog();
        GameState.closeWaitDialog();
        deliver(1051, new Payload().i(12).i(34).str("Ann").str("Reds"));
        // The first name fills the first gap and the second name fills the next.
        assertEquals("Ann invites you to join Reds. Accept?", GameState.dialogText);
        // Both ids are kept while the request is pending.
        assertEquals(12, PacketHandler.pendingRequesterId);
        assertEquals(34, PacketHandler.pendingRequestExtra);
    }
}
