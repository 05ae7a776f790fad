/*
 * Checks that a mission record (607) and a value update (632) for id 12 both land in the MapZone
 * found by that id, and that sendPlayerId writes 607 with the id as its body.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Quests / missions. */
public class QuestTest extends WireTest {
    /** 607 adds a mission record, 632 updates its value; sendPlayerId [607] asks for one. */
    @Test
    public void missionAddedUpdatedAndRequested() throws Exception {
        // The zones are emptied first, so find(12) can only return the record added here.
        MapZone.zones.removeAllElements();
        deliver(607, new Payload().s(12).i(500).b(0).s(0).i(3).str("Find").b(0));
        deliver(632, new Payload().s(12).b(1).s(7));
        MapZone z = MapZone.find(12);
        assertEquals("Find", z.title);
        assertEquals(7, z.value);
        handler.sendPlayerId(12);
        Frame f = receive();
        assertEquals(607, f.command);
        assertArrayEquals(new Payload().i(12).bytes(), f.body);
    }
}
