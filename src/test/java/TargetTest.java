import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Query menu and target status; targeting. */
public class TargetTest extends WireTest {
    /** 2601 fills the query menu under its header row (screen 70); sendQuery [2600]. */
    @Test
    public void queryMenuListedAndRequested() throws Exception {
        deliver(2601, new Payload().b(1).i(0).b(1).s(3).s(0).i(10).i(20).str("Top"));
        assertEquals(2, MenuItem2.items.size());
        MenuItem2 m = (MenuItem2) MenuItem2.items.elementAt(1);
        assertEquals("Top", m.label);
        assertEquals(3, m.index);
        assertEquals(20, m.score);
        assertEquals(70, GameState.screen);
        handler.sendQuery();
        Frame f = receive();
        assertEquals(2600, f.command);
        assertEquals(0, f.body.length);
    }

    /** sendSelectTarget [643] names the target, sendTargetInfoRequest [644] asks for it; 642 hiding it drops the target. */
    @Test
    public void targetSelectedThenDroppedWhenHidden() throws Exception {
        GameState.player = new Player();
        CharacterIndex.entities.removeAllElements();
        CharacterIndex t = new CharacterIndex();
        t.id = 77;
        CharacterIndex.entities.addElement(t);
        Player.target = t;
        handler.sendSelectTarget();
        Frame f = receive();
        assertEquals(643, f.command);
        assertArrayEquals(new Payload().i(77).bytes(), f.body);
        handler.sendTargetInfoRequest((byte) 2, 77, 5);
        f = receive();
        assertEquals(644, f.command);
        assertArrayEquals(new Payload().b(2).i(77).i(5).bytes(), f.body);
        deliver(642, new Payload().i(77).b(1));
        assertNull(Player.target);
    }
}
