import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** NPC shop, player-to-player trade and the 77x exchange requests. */
public class ShopAndTradeTest extends WireTest {
    @Test
    public void shopListIsSortedAndBuyIsSent() throws Exception {
        // list (flag 2), two items: id, price, kind, fixed-length label
        deliver(615, new Payload().b(2).b(2).s(8).i(100).b(1).b(5).raw("Bread".getBytes())
                .s(3).i(50).b(0).b(5).raw("Water".getBytes()));
        assertEquals(2, MapZone.shopItems.size());
        MenuItem first = (MenuItem) MapZone.shopItems.elementAt(0);
        assertEquals("Water", first.label);
        assertEquals(50, first.value);
        assertEquals(9, PlayerSession.page);

        handler.writeShopBuy(8);
        Frame f = receive();
        assertEquals(1282, f.command);
        assertEquals(8, f.i());
    }

    @Test
    public void tradeRequestAsksTheUserAndReplyIsSent() throws Exception {
        GameState.closeDialog();
        GameState.closeWaitDialog();
        Player.currentHp = 100;
        deliver(901, new Payload().i(4).i(33).i(3).raw("Ann".getBytes()));
        assertEquals(4, GameState.requestType);
        assertEquals(33, GameState.requesterId);
        assertTrue(GameState.prompting);
        assertTrue(GameState.dialogText.startsWith("^bAnn^b"));

        handler.writeTriple(GameState.requestType, GameState.requesterId, 1);
        Frame f = receive();
        assertEquals(902, f.command);
        assertEquals(4, f.i());
        assertEquals(33, f.i());
        assertEquals(1, f.i());

        // 905: the other side's items, Sword x3 and Shield x1
        deliver(905, new Payload().i(6).b(2).s(40).b(0).b(0).s(3).s(0).s(0).b(0).str("Sword").i(0).b(0).b(0).b(0)
                .s(41).b(0).b(0).s(1).s(0).s(0).b(0).str("Shield").i(0).b(0).b(0).b(0));
        assertEquals("Sword", GameState.listingBox.getItem(0).name);
        assertEquals(3, GameState.listingBox.getItem(0).count);
        assertEquals("Shield", GameState.listingBox.getItem(1).name);
    }

    @Test
    public void exchangeRequestAsksTheUserAndReplyIsSent() throws Exception {
        GameState.closeDialog();
        GameState.closeWaitDialog();
        deliver(771, new Payload().i(55).b(3).raw("Bob".getBytes()));
        assertEquals(55, PacketHandler.pendingRequesterId);
        assertTrue(GameState.prompting);
        assertTrue(GameState.dialogText.startsWith("Bob"));

        handler.writeIdByte(PacketHandler.pendingRequesterId, 1);
        Frame f = receive();
        assertEquals(772, f.command);
        assertEquals(55, f.i());
        assertEquals(1, f.b());
    }
}
