import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Team / party. */
public class TeamTest extends WireTest {
    @Test
    public void teamInfoBuildsTheTeamAndInviteIsSent() throws Exception {
        GameState.player = new Player();
        GameState.player.id = 1;
        // two members: id, gender bit + level, aura, head, x, y, name; the local player leads
        deliver(1506, new Payload().b(2).s(4).i(1)
                .i(1).b(0x85).b(0).b(0).b(3).b(4).str("Me")
                .i(2).b(6).b(0).b(0).b(0).b(0).str("Pal"));
        assertEquals(1, Player.teamLeaderId);
        assertEquals(4, Player.lastSlot);
        assertEquals(2, GameState.teamMembers.size());
        assertEquals(1, CharacterIndex.find(GameState.teamMembers, 1).gender);
        assertEquals("Pal", CharacterIndex.find(GameState.teamMembers, 2).name);
        assertTrue(Player.teamIds.contains(2));
        assertEquals(2, GameState.player.teamRole);

        handler.writeActionId(2);
        Frame f = receive();
        assertEquals(800, f.command);
        assertEquals(2, f.i());
    }
}
