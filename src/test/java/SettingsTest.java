import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Client settings, shortcuts and config tables. */
public class SettingsTest extends WireTest {
    /** 2700 stores the settings bytes; sendDialogData [2701] sends them back; 2706 flags likewise. */
    @Test
    public void settingsStoredAndSentBack() throws Exception {
        byte[] s = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        deliver(2700, new Payload().b(10).raw(s));
        assertArrayEquals(s, DialogData.settings);
        handler.sendDialogData();
        Frame f = receive();
        assertEquals(2701, f.command);
        assertArrayEquals(new Payload().b(10).raw(s).bytes(), f.body);
        deliver(2706, new Payload().b(3).b(7).b(8).b(9));
        handler.sendExtraData();
        f = receive();
        assertEquals(2706, f.command);
        assertArrayEquals(new Payload().b(3).b(7).b(8).b(9).bytes(), f.body);
    }
}
