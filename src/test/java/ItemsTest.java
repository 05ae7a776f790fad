import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Inventory and items, equipment, storage / bank. */
public class ItemsTest extends WireTest {
    @Test
    public void boxContentsFillTheBagAndItemUseIsSent() throws Exception {
        GameState.player = new Player();
        GameState.chatBox = new ChatBox();
        // box 0, 20 slots, one item record: id, slot, key, count, max, type, lock, name, value,
        // no attributes, no extended attributes, no detail
        deliver(950, new Payload().b(0).b(20).b(1)
                .s(301).b(3).b(0).s(5).s(99).s(1).b(0).str("Potion").i(10).b(0).b(0).b(0));
        // Slot 3 comes from the record's slot byte, not from its position in the box.
        Item2 item = GameState.inventory.getItem(3);
        assertEquals(301, item.itemId);
        assertEquals(5, item.count);
        assertEquals("Potion", item.name);
        // A gain message (985: kind 0, amount) goes to the message line.
        deliver(985, new Payload().b(0).i(150));
        // Kind 0 is worded as experience.
        assertEquals("Experience gained: 150", GameState.messages.lastElement());

        handler.writeItemState(item, 7);
        Frame f = receive();
        assertEquals(958, f.command);
        // Item id and count go out as shorts, then the 7 as a 4-byte int.
        assertEquals(301, f.s());
        assertEquals(5, f.s());
        assertEquals(7, f.i());
        // a bag sort (2350) puts the stack first with its count, 200 too
        deliver(2350, new Payload().b(1).b(3).b(200));
        // The count byte 200 is above 127, so it is read unsigned.
        assertEquals(200, GameState.inventory.getItem(0).count);
    }

    @Test
    public void equipMovesTheItemAndEquipIsSent() throws Exception {
        // Box 0 is the bag with 20 slots, and box 1 holds the worn items with 12.
        ItemBox bag = ItemBox.get((byte) 0, true, 20);
        ItemBox worn = ItemBox.get((byte) 1, true, 12);
        Item2 sword = new Item2();
        sword.itemId = 40;
        bag.putItem(sword, 2);
        // Result 0: item 40 moves from bag slot 2 to worn slot 5.
        deliver(980, new Payload().b(0).b(0).s(40).b(2).b(5).s(0).b(0));
        assertNull(bag.getItem(2));
        assertSame(sword, worn.getItem(5));
        // a refused equip (result 1) ends the pending request too
        GameState.pendingRequest = 1;
        deliver(980, new Payload().b(0).b(1));
        assertEquals(0, GameState.pendingRequest);

        handler.writeEquip(40, 5);
        Frame f = receive();
        assertEquals(850, f.command);
        assertEquals(40, f.i());
        // The item id goes out as an int and the slot as a single byte.
        assertEquals(5, f.b());
    }

    @Test
    public void storageOpensWithItsBoxesAndBankRequestIsSent() throws Exception {
        // 1004 puts another player's equipment on screen (name "Ann", every other field 0 or empty)
        deliver(1004, new Payload().i(8).str4("Ann").raw(new byte[70]));
        assertEquals(8, ItemBox.profile.id);
        // The header part: storage id 9, capacity 30, title "Bank" and two box names. Screen 47
        // opens.
        deliver(951, new Payload().b(0).b(1).s(9).b(4).s(30).str("Bank").str("Vault").b(2).str("A").str("B"));
        assertEquals(47, GameState.screen);
        assertEquals(2, GameState.storageMode);
        assertEquals(9, GameState.storageId);
        assertEquals("Bank", GameState.storageTitle);
        assertEquals(30, ItemBox.capacity);
        assertArrayEquals(new String[] {"A", "B"}, ItemBox.boxNames);
        // page 0 arrives (no items) and takes the place of the box on screen
        deliver(951, new Payload().b(1).b(0).str("A").i(1).b(0).b(0));
        assertSame(GameState.currentBox, GameState.openBox);
        assertTrue(ItemBox.opened.contains(GameState.openBox));

        GameState.localChar = new CharacterIndex();
        // writeBankRequest sends this local character index.
        GameState.localChar.index = 6;
        handler.writeBankRequest();
        Frame f = receive();
        assertEquals(886, f.command);
        assertEquals(6, f.i());
    }

    @Test
    public void stallWindowTakesItemsFromTheBag() throws Exception {
        ItemBox bag = ItemBox.get((byte) 0, true, 20);
        Item2 gem = new Item2();
        gem.itemId = 77;
        gem.count = 250;
        gem.maxCount = 999;
        gem.slot = 4;
        bag.putItem(gem, 4);
        // 1079 opens the stall window (type 3) with an empty box, 1083 copies the bag beside it,
        // 1084 moves 200 of the 250 gems from bag slot 4 into box slot 1, then the other 50 onto them
        deliver(1079, new Payload().b(0).b(0).b(1).str4("Stall").str4("Ann").str4("Shop").b(0).b(0).b(0));
        deliver(1083, new Payload().b(0));
        // The byte 200 is read unsigned here as well.
        deliver(1084, new Payload().b(0).i(77).b(200).b(4).b(1).b(0));
        Item2 put = GameState.storageBox.getItem(1);
        assertEquals(77, put.itemId);
        assertEquals(200, put.count);
        // 250 - 200 = 50 stay in the bag.
        assertEquals(50, GameState.storageSource.getItem(4).count);
        deliver(1084, new Payload().b(0).i(77).b(50).b(4).b(1).b(0));
        assertEquals(250, put.count);
        // The slot is emptied once its count reaches 0.
        assertNull(GameState.storageSource.getItem(4));
        // 977 addressing box 2 reaches the stall's box: attribute 15 (flags 15 << 2) sets the count
        deliver(977, new Payload().b(2).s(77).b(1).b(1).b(15 << 2).i(5));
        // The value replaces the count instead of adding to it: 250 becomes 5.
        assertEquals(5, put.count);
    }
}
