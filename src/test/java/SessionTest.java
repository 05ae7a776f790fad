import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Server status, account login, game-server login, character list and creation. */
public class SessionTest extends WireTest {
    /** Server updating (3), then a kick (-17) ends the session and shows its code. */
    @Test
    public void updatingAndKick() throws Exception {
        // Set opposite to what 3 and -17 do, so each change can be seen.
        Constants.updating = false;
        GameState.loggedIn = true;
        deliver(3, null);
        assertTrue(Constants.updating);
        deliver(-17, new Payload().i(7));
        assertFalse(GameState.loggedIn);
        // Text 1007 followed by the kick code.
        assertEquals(GameState.getText(1007) + 7, GameState.messages.lastElement());
    }

    /** The account login (256) is sent; its answer (4101) lists the game servers. */
    @Test
    public void accountLoginListsServers() throws Exception {
        GameState.playerName = "Real";
        handler.sendAccountLogin("alice", "secret", null);
        Frame f = receive();
        assertEquals(256, f.command);
        f.b();
        f.i();
        // The player name, not the account name, follows the first two fields.
        assertEquals("Real", f.str());
        assertEquals(5, f.i());
        // "alice" starts at offset 14: 1 + 4 + 5 ("Real" and its length byte) + 4 (the length 5).
        assertEquals("alice", new String(f.body, 14, 5, "UTF-8"));
        // The start fills the login form with the account typed, so a success (1) stores it.
        Launcher.configure(new String[] {"user=alice", "pass=secret"});
        ScreenManager.screen = 0;
        deliver(1, new Payload().b(1));
        assertEquals(1, ScreenManager.screen);
        assertEquals(GameState.getText(0, 6), GameState.alert);

        GameState.autoLogin = GameState.relogin = false;
        ClientState.screen = 0;
        // The answer ends the login-server link (disconnect), so no latency echo can follow it.
        send(4101, new Payload().b(1).i(321).b(2).i(3).raw("key".getBytes()).b(1)
                .i(8).str("North").str("127.0.0.1").s(7000).str("b").s(7001).b(0).b(0));
        // Key length 3 and its raw bytes, then one server, "North" on port 7000. The frame goes
        // over the link, so the test waits.
        pumpUntil(() -> ClientState.screen == 13);
        assertEquals(321, GameState.userId);
        assertEquals("key", GameState.loginKey);
        assertEquals(1, GameState.servers.size());
        ServerEntry se = (ServerEntry) GameState.servers.elementAt(0);
        assertEquals("North", se.name);
        assertEquals(7000, se.port);
    }

    /** A login answer (4101) with no game server ends the login-server link as well. */
    @Test
    public void loginWithoutServersDisconnects() throws Exception {
        GameState.alert = null;
        // A server count of 0 ends with alert 1063 and no link.
        send(4101, new Payload().b(1).i(321).b(2).i(3).raw("key".getBytes()).b(0));
        pumpUntil(() -> GameState.getText(1063).equals(GameState.alert));
        assertFalse(handler.isConnected());
    }

    /** The game login (513) carries user id and key, the line request (514) its value; result 1 moves on to screen 4. */
    @Test
    public void gameLogin() throws Exception {
        handler.sendAuthToken(321, "key");
        Frame f = receive();
        assertEquals(513, f.command);
        assertEquals(321, f.i());
        // The 3 is the length of "key".
        assertEquals(3, f.i());
        handler.sendCancel(7);
        f = receive();
        assertEquals(514, f.command);
        assertEquals(7, f.i());
        GameState.loggedIn = false;
        ClientState.loginPending = true;
        ClientState.screen = 0;
        deliver(513, new Payload().b(1));
        assertFalse(ClientState.loginPending);
        assertEquals(4, ClientState.screen);
    }

    /**
     * The character list (519) fills its slot; a create request (518) pads the name to 33;
     * with auto-login the character given at the start is entered (524) and is the role played.
     */
    @Test
    public void characterListAndCreate() throws Exception {
        GameState.autoLogin = ClientState.listReady = false;
        ClientState.screen = 13;
        // The name is padded with zeros to 33 bytes.
        Payload p = new Payload().b(1).i(0).b(1).raw(Arrays.copyOf("Ann".getBytes(), 33)).b(0).b(0)
                .i(55).i(1).i(2).i(3).i(4);
        // Twelve zero shorts complete the record before the title.
        for (int slot = 0; slot < 12; slot++) {
            p.s(0);
        }
        deliver(519, p.i(0).str("Mage"));
        Player pc = ClientState.characters[1];
        assertEquals("Ann", pc.name);
        assertEquals(55, pc.id);
        assertEquals("Mage", pc.title);
        assertTrue(ClientState.listReady);
        assertEquals(0, ClientState.screen);

        handler.sendChatMessage(2, 1, 0, 1, "Bo");
        Frame f = receive();
        assertEquals(518, f.command);
        // 37 = 4 single bytes plus the name padded to 33.
        assertEquals(37, f.body.length);
        assertEquals(2, f.b());
        // The name starts after the 4 leading bytes.
        assertEquals("Bo", new String(f.body, 4, 2, "UTF-8"));

        Launcher.configure(new String[] {"auto=true", "character=55"});
        // The same list again, now with auto-login for 55, enters that character at once.
        deliver(519, p);
        f = receive();
        assertEquals(524, f.command);
        assertEquals(55, f.i());
        assertEquals(55, GameState.roleId);
    }
}
