import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Guild, friends and contacts, chat. */
public class GuildChatTest extends WireTest {
    /** 842 adds a member (level and sex packed in one byte); sendIdAndStrings [830], writeBytePair [844]. */
    @Test
    public void guildMemberJoinsAndGuildRequest() throws Exception {
        GameState.player = new Player();
        GameState.players.removeAllElements();
        // 0x85: the top bit gives sex 1 and the low bits give level 5.
        deliver(842, new Payload().b(1).i(31).str4("Ann").b(0x85).b(2).i(0).b(3).i(900).b(1));
        Player p = (Player) GameState.players.elementAt(0);
        assertEquals("Ann", p.name);
        assertEquals(5, p.level);
        assertEquals(1, p.sex);
        assertEquals(3, p.race);
        assertEquals(900, p.power);
        // 1001 rebuilds the guild list: member id, name, role, profession, rank, badge, points
        deliver(1001, new Payload().b(1).i(32).str("Cid").b(0).b(0).b(0).b(0).i(0));
        // Cid is at index 0, so 1001 rebuilds the list rather than adding to it.
        assertEquals("Cid", ((Player) GameState.players.elementAt(0)).name);
        handler.sendIdAndStrings(4, "Club", "Hi");
        Frame f = receive();
        assertEquals(830, f.command);
        // Both strings go out with 4-byte lengths.
        assertArrayEquals(new Payload().i(4).str4("Club").str4("Hi").bytes(), f.body);
        handler.writeBytePair((byte) 1, 4, 2);
        f = receive();
        assertEquals(844, f.command);
        // An int between two bytes: 1, 4, 2.
        assertArrayEquals(new Payload().b(1).i(4).b(2).bytes(), f.body);
    }

    /** writeIgnoreAdd [1230]. */
    @Test
    public void ignoreAddSendsTheId() throws Exception {
        handler.writeIgnoreAdd(9);
        Frame f = receive();
        assertEquals(1230, f.command);
        assertArrayEquals(new Payload().i(9).bytes(), f.body);
    }

    /** 769 chat line (channel 11 shown as 7), printed by the start; sendChat [1200]. */
    @Test
    public void chatLineShownAndChatSent() throws Exception {
        // Cleared so that the last line checked comes from this test.
        ChatLog.log.removeAllElements();
        // Channel 11 is shown under mode 7, so the line reaches the shown lines.
        ChatLog.mode = 7;
        deliver(769, new Payload().b(11).i(5).str("Bo").str2("hi").i(0).i(0));
        assertEquals("Bo: hi", ChatLog.lines[ChatLog.lines.length - 1]);
        PrintStream stdout = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown));
        Launcher.print();
        // Restored before asserting, so a failure message still goes to the console.
        System.setOut(stdout);
        assertTrue(shown.toString(), shown.toString().contains("chat: Bo: hi"));
        handler.sendChat(5, 2, "yo");
        Frame f = receive();
        assertEquals(1200, f.command);
        assertArrayEquals(new Payload().i(5).b(2).str("yo").bytes(), f.body);
        // sending a line (769) with a nick but no "/-1" marker sends it and leaves the received lines
        ChatLog.nick = "Me";
        handler.sendMessage(5, (byte) 7, "hey");
        // Reset so later tests see no nick.
        ChatLog.nick = "";
        assertEquals(769, receive().command);
        // Sending does not add to the received lines.
        assertEquals("Bo: hi", ChatLog.lines[ChatLog.lines.length - 1]);
    }
}
