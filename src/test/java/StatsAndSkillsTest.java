import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Own stats, level, exp and money; skills and cooldowns. */
public class StatsAndSkillsTest extends WireTest {
    @Test
    public void goldExpAndLevelUp() throws Exception {
        GameState.player = new Player();
        GameState.player.level = 4;
        deliver(619, new Payload().b(1).i(500).i(1000).i(250).b(5));
        assertEquals(500, GameState.player.gold);
        assertEquals(1000, Player.expMax);
        assertEquals(250, Player.expPoint);
        assertEquals(5, GameState.player.level);
        assertTrue(GameState.player.levelUpTime > 0);
    }

    @Test
    public void cooldownsAreKeptAndSpellUseSent() throws Exception {
        Player.cooldowns.clear();
        long before = GameState.currentTime();
        deliver(1503, new Payload().b(2).b(1).i(11).i(5000).i(12).i(3000));
        long end = (Long) Player.cooldowns.get(11);
        assertTrue(end >= before + 5000 && end <= GameState.currentTime() + 5000);
        assertTrue(Player.cooldowns.containsKey(12));

        GameState.selectedSlot = 3;
        handler.writeSpellUse(11);
        Frame f = receive();
        assertEquals(2510, f.command);
        assertEquals(11, f.i());
        assertEquals(3, f.s());
    }
}
