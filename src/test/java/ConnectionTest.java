/*
 * Checks that a latency echo (-257) sets the latency and that sendTimeSync writes command -1 with
 * a four-byte body.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Connection, latency echo and time sync. */
public class ConnectionTest extends WireTest {
    @Test
    public void latencyEchoSetsLatency() throws Exception {
        GameState.latency = -1;
        // The echoed stamp is 40 ms old, so the measured latency has to reach at least 40.
        send(-257, new Payload().i((int) GameState.currentTime() - 40));
        pumpUntil(() -> GameState.latency >= 40);
    }

    @Test
    public void timeSyncSendsTheClock() throws Exception {
        handler.sendTimeSync();
        Frame f = receive();
        assertEquals(-1, f.command);
        assertEquals(4, f.body.length);
    }
}
