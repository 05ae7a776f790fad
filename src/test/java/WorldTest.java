import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Entering the world, objects in view, movement, combat, death and respawn. */
public class WorldTest extends WireTest {
    @Before
    public void world() {
        GameState.player = new Player();
        GameState.player.id = 1;
        GameState.currentMapId = 5;
        CharacterIndex.players.removeAllElements();
        CharacterIndex.monsters.removeAllElements();
        CharacterIndex.allObjects.removeAllElements();
    }

    /** The zone info (521) sets map, name and markers and switches to the world (11). */
    @Test
    public void zoneInfoEntersTheWorld() throws Exception {
        GameState.screen = 0;
        deliver(521, new Payload().i(3).b(0).i(2).i(1234).i(1).b(0).b(0).i(0).b(0).str("Vale")
                .b(1).b(1).i(7).i(10).i(20).str("Guard").str("Gate").b(0));
        assertEquals(1234, GameState.mapId);
        assertEquals(2, GameState.player.mapZ);
        assertEquals("Vale", GameState.mapName);
        assertEquals("7^Guard^10^20", MapZone.markers.elementAt(0));
        assertEquals(11, GameState.screen);
        // the map actor is an NPC: 2114 tags the figure it shows
        deliver(2114, new Payload().i(7).str("Tagged").i(8).i(9));
        Actor2 npc = CharacterIndex.findNpc(7);
        assertEquals("Gate", npc.player.title);
        assertEquals("Tagged", npc.player.tagText);
        assertEquals(9, npc.player.tagValue);
        deliver(930, new Payload().b(2));
        assertEquals("Trading is not allowed in Vale.", GameState.alert);
        // the next map's 521 replaces the NPCs: 2114 tags the new figure with the same id
        deliver(521, new Payload().i(3).b(0).i(2).i(1235).i(1).b(0).b(0).i(0).b(0).str("Dale")
                .b(1).b(1).i(7).i(10).i(20).str("Smith").str("").b(0));
        assertEquals(1, CharacterIndex.npcs.size());
        assertFalse(CharacterIndex.allObjects.contains(npc));
        deliver(2114, new Payload().i(7).str("New").i(8).i(9));
        assertEquals("New", CharacterIndex.findNpc(7).player.tagText);
        assertEquals("Smith", CharacterIndex.findNpc(7).name);
    }

    /** A player comes into view (2102) with name, level and place, then leaves (2101); a monster (2104). */
    @Test
    public void playerAppearsAndLeaves() throws Exception {
        // flags: direction 3, level 12 at bit 7, visible-in-action at bit 15; no optional parts.
        deliver(2102, new Payload().i(77).i(5).s(10).s(20).i(3 | 12 << 7 | 1 << 15).b(0).b(0).b(0).str4("Bob")
                .s(90).s(0).s(0));
        Player p = CharacterIndex.findPlayer(77);
        assertEquals("Bob", p.name);
        assertEquals(12, p.level);
        assertEquals(3, p.dir);
        assertTrue(p.inAction);
        assertEquals(20, p.posY);
        deliver(2101, new Payload().i(77));
        assertNull(CharacterIndex.findPlayer(77));
        assertTrue(PacketHandler.pendingQueue.contains(p));
        // a monster (2104) keeps the state its flags carry (bits 3..10: 7)
        deliver(2104, new Payload().i(40).i(5).s(10).s(20).i(7 << 3).s(1).b(0).b(0).b(0).b(0).str4("Wolf"));
        assertEquals(7, CharacterIndex.findMonster(40).state);
    }

    /** Another player walks (604); the own move (527) carries sequence and cell. */
    @Test
    public void walkAndMove() throws Exception {
        Player p = new Player();
        p.id = 9;
        CharacterIndex.players.addElement(p);
        deliver(604, new Payload().i(9).s(10).s(10).s(10).s(14));
        assertEquals(10, p.posY);
        assertEquals(14, p.targetY);
        assertTrue(p.moving);
        assertEquals(2, p.dir);
        assertEquals(2, p.state);

        GameState.moveSeq = 3;
        handler.sendMove((short) 4, (short) 5, (short) 6);
        Frame f = receive();
        assertEquals(527, f.command);
        assertEquals(3, f.s());
        assertEquals(4, f.s());
        assertEquals(5, f.s());
        assertEquals(6, f.s());
    }

    /** Attack (601), stop and use-on (1270) are sent; a monster dies (2109) and respawns (2110). */
    @Test
    public void attackDeathRespawn() throws Exception {
        handler.sendAttack(30, 2, (short) -1, (short) -1);
        Frame f = receive();
        assertEquals(601, f.command);
        assertEquals(30, f.i());
        assertEquals(2, f.s());
        assertEquals(6, f.body.length);
        handler.writeUseOn(30, 3);
        f = receive();
        assertEquals(1270, f.command);
        assertArrayEquals(new Payload().i(30).i(3).bytes(), f.body);
        // the stop (header only) ends the attack: the player is no longer busy
        handler.sendAttack(-1, -1, (short) -1, (short) -1);
        assertEquals(0, receive().body.length);
        assertFalse(GameState.player.isBusy());

        MonsterObject m = new MonsterObject();
        m.id = 30;
        CharacterIndex.monsters.addElement(m);
        deliver(2109, new Payload().i(30));
        assertTrue(m.dead);
        deliver(2110, new Payload().i(30).s(5).s(6).b(0));
        assertFalse(m.dead);
        assertEquals(5, m.posX);

        Player other = new Player();
        other.id = 31;
        CharacterIndex.players.addElement(other);
        deliver(2109, new Payload().i(31));
        deliver(2110, new Payload().i(31).s(5).s(6).b(0));
        assertFalse(other.dead);

        // the local player dies attacking (2111, pose 5) and respawns (2110) standing, no longer busy
        handler.sendAttack(30, 2, (short) -1, (short) -1);
        receive();
        GameState.player.isLocal = true;
        GameState.player.setHp(100);
        deliver(2111, new Payload().b(1).i(0));
        assertEquals(5, GameState.player.state);
        deliver(2110, new Payload().i(1).s(5).s(6).i(900).i(900).s(50).s(50));
        assertEquals(900, GameState.player.health);
        assertEquals(0, GameState.player.state);
        DialogData.settings[8] = 0;
        deliver(804, new Payload().i(6).i(0));
        f = receive();
        assertEquals(809, f.command);
        assertArrayEquals(new Payload().i(6).b(1).bytes(), f.body);
    }
}
