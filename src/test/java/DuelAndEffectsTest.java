/*
 * Checks the duel challenge and unit effects. A challenge frame (1261) naming the player in view
 * records the challenger and the accepter and raises a prompt, and sendPkChallenge writes 1260. An
 * effects frame (1242) fills the target's effects map by effect id, and sendEffects writes 2707.
 * Both tests start from rival(), which resets the local player and the index entry for id 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** PK / duel, and buffs and effects on units. */
public class DuelAndEffectsTest extends WireTest {
    /** The local player (id 1) and a player in view (id 2, "Rival"). */
    private static Player rival() {
        GameState.player = new Player();
        GameState.player.id = 1;
        Player p = new Player();
        p.init("Rival", 2, (byte) 0, (byte) 0);
        // Any earlier entry with id 2 is dropped first, so the lookups below can only reach this
        // instance, which assertSame relies on.
        CharacterIndex.removeById(2);
        CharacterIndex.players.addElement(p);
        return p;
    }

    @Test
    public void challengeAsksTheUserAndChallengeIsSent() throws Exception {
        Player rival = rival();
        GameState.closeDialog();
        GameState.closeWaitDialog();
        DialogData.settings[6] = 0;
        deliver(1261, new Payload().b(6).i(2).i(1));
        assertSame(rival, Player.challenger);
        assertSame(GameState.player, Player.accepter);
        assertTrue(GameState.prompting);
        assertTrue(GameState.dialogText.startsWith("^bRival^b"));

        handler.sendPkChallenge(GameState.player, rival);
        Frame f = receive();
        assertEquals(1260, f.command);
        assertEquals(1, f.b());
        assertEquals(1, f.i());
        assertEquals(2, f.i());
    }

    @Test
    public void effectsAreAddedToAUnitAndSent() throws Exception {
        Player rival = rival();
        // Unit 2 gets effect 7, whose stored shorts are 100 and 200, and effect 9.
        deliver(1242, new Payload().i(2).b(2).b(7).b(1).s(100).s(200).b(9).b(0));
        assertArrayEquals(new short[] {100, 200}, (short[]) rival.effects.get(7));
        assertNotNull(rival.effects.get(9));

        handler.sendEffects(new int[] {0, 12});
        Frame f = receive();
        assertEquals(2707, f.command);
        assertEquals(1, f.b());
        assertEquals(12, f.i());
        assertEquals(2, f.i());
    }
}
