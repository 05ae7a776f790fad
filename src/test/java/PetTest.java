import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 31: pets / companions. */
public class PetTest extends WireTest {
    /** 1421 rebuilds the list (top bit of the count marks the default); writeByteIdByte [1452] asks for it. */
    @Test
    public void petListReadAndRequested() throws Exception {
        deliver(1421, new Payload().b(1).b(1).s(7).b(0x85).b(0).b(2).str("Rex").b(1).b(9).str("x"));
        SkillSlot s = (SkillSlot) SkillSlot.list.elementAt(0);
        assertEquals(1, SkillSlot.list.size());
        assertEquals(7, s.id);
        assertEquals(5, s.count);
        assertEquals("Rex", s.label);
        assertEquals(0, SkillSlot.defaultIndex);
        assertEquals(48, GameState.screen);
        handler.writeByteIdByte((byte) 1, 2, (byte) 3);
        Frame f = receive();
        assertEquals(1452, f.command);
        assertArrayEquals(new Payload().b(1).i(2).b(3).bytes(), f.body);
    }
}
