import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pets / companions. */
public class PetTest extends WireTest {
    /** 1421 rebuilds the list (top bit of the count marks the default); writeByteIdByte [1452] asks for it. */
    @Test
    public void petListReadAndRequested() throws Exception {
        // 0x85: the low bits give count 5 and the top bit marks this slot as the default, so
        // defaultIndex is 0.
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
        handler.writeSpellTarget(7, (short) 2);
        f = receive();
        assertEquals(1422, f.command);
        // The target id as an int, then the short 2.
        assertArrayEquals(new Payload().i(7).s(2).bytes(), f.body);
    }

    /** 1453 marks the own selected companion, which 1443 renames and 1450 needs; 1444 renames another's from 1445. */
    @Test
    public void selectedCompanionsRenamed() throws Exception {
        GameState.player = new Player();
        // one slot: id 7, attribute with the selected bit, grade, name, option, bonus, levels, soul name
        deliver(1453, new Payload().b(1).b(3).i(0).b(0).b(1).s(7).b(0x82).b(0).b(1).str("Rex").b(0).b(0).b(0).b(0)
                .str(""));
        // The 0x82 in 1453 carries the selected bit. 1443 then renames the companion at index 0.
        deliver(1443, new Payload().b(1).s(0).str("Max"));
        assertEquals("Max", ((SkillSlot) SkillSlot.slots.elementAt(0)).name);
        deliver(1450, new Payload().i(42));
        assertEquals(42, SkillSlot.selectedId);

        Player other = new Player();
        other.id = 9;
        // Put in view so that 1445 and 1444 find player 9.
        CharacterIndex.players.addElement(other);
        deliver(1445, new Payload().b(1).i(9).s(5).str("Pip").b(1).b(2).b(3).b(4));
        deliver(1444, new Payload().b(1).i(9).str("Pop"));
        // 1445 equips item 5, and 1444 renames it without touching the id.
        assertEquals(5, other.equippedSlot.itemId);
        assertEquals("Pop", other.equippedSlot.name);
    }
}
