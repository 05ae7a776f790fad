/*
 * Checks that a match-init frame (2304) sets the map id in both the game state and the map view,
 * stores the map name and first name/value pair, and opens screen 29, then that sendFlag writes a
 * 2303 frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Arena / match with sides. */
public class ArenaTest extends WireTest {
    /** 2304 inits the match and its map (screen 29); sendFlag [2303]. */
    @Test
    public void gameInitLoadsMapAndFlagSent() throws Exception {
        // The map id 3, name "Ring" and the entry ("time", 300) are the values the asserts below
        // read back.
        deliver(2304, new Payload().b(0).b(3).str("Ring").i(100).i(80).i(0).i(0).b(1).str("time").i(300));
        assertEquals(3, GameState.mapId);
        assertEquals(3, GameState.mapView.mapId);
        assertEquals("Ring", GameState.mapName);
        assertEquals("time", GameState.names[0]);
        assertEquals(300, GameState.values[0]);
        assertEquals(29, GameState.screen);
        handler.sendFlag((byte) 1);
        Frame f = receive();
        assertEquals(2303, f.command);
        assertArrayEquals(new Payload().b(1).bytes(), f.body);
    }
}
