import java.util.Vector;

/** The chat log: the lines received, the line being sent, and the settings an outgoing chat line carries. */
public class ChatLog {

    /** Most lines kept; the oldest goes first. */
    public static final int LIMIT = 50;

    /** Every line kept, oldest first: Object[] {Integer channel, Integer senderId, String name, String text, Long time}. */
    public static Vector log = new Vector();

    /** The line being sent (sendMessage fills it and empties it once sent). */
    public static StringBuffer sending = new StringBuffer();

    /** Channel shown (channel 11 counts as 7). */
    public static int mode;

    /** The lines of the channel shown, as drawn ("name: text"); null when it has none. */
    public static String[] lines;

    /** Index in lines of the line the view is on. */
    public static byte cursor;

    /** Tab of the chat window. */
    public static int tab;

    /** Nick put where "/-1" stands in an outgoing text; "" for none. */
    public static String nick = "";

    /** Extra fields joined to an outgoing text with "^". */
    public static String tagA = "";
    public static String tagB = "";
    public static String tagC = "";
    public static String tagD = "";
    public static String tagE = "";

    /** Text colour sent with every chat line and with the client info (red, green, blue). */
    public static byte[] color = new byte[3];

    /** Further bytes sent with the client info. */
    public static byte[] extra = new byte[0];

    /** Keeps a line: who sent it, on which channel, the name shown, the text and the time. */
    public static void add(int senderId, int channel, String name, String text, long time) {
        log.addElement(new Object[] {Integer.valueOf(channel), Integer.valueOf(senderId), name, text, Long.valueOf(time)});
        // Added first, then the oldest dropped, so the log holds at most LIMIT (50) lines.
        if (log.size() > LIMIT) {
            log.removeElementAt(0);
        }
    }

    /** Adds text to the line being sent; the received lines stay. */
    public static void add(int channel, String text) {
        // The channel is not used; the text is only appended.
        sending.append(text);
    }

    /** Empties the line being sent; the received lines stay. */
    public static void clear() {
        sending.setLength(0);
    }

    /** Shows channel {@code channel}; {@code top} puts the view back on the first line. */
    public static void setMode(int channel, boolean top) {
        mode = channel;
        if (top) {
            // Without top the cursor keeps its index; refresh then clamps it to the new list.
            cursor = 0;
        }
        refresh();
    }

    /** Rebuilds lines for the channel shown and keeps the cursor inside them. */
    public static void refresh() {
        Vector shown = new Vector();
        for (int i = 0; i < log.size(); i++) {
            Object[] line = (Object[]) log.elementAt(i);
            int channel = ((Integer) line[0]).intValue();
            // Lines of channel 11 are shown under channel 7, so mode 7 lists both.
            if ((channel == 11 ? 7 : channel) == mode) {
                String name = (String) line[2];
                // A line with an empty name is shown as the bare text.
                shown.addElement(name.length() == 0 ? line[3] : name + ": " + line[3]);
            }
        }
        if (shown.size() == 0) {
            // Null rather than an empty array when the channel has no lines.
            lines = null;
            cursor = 0;
            return;
        }
        lines = new String[shown.size()];
        shown.copyInto(lines);
        if (cursor >= lines.length) {
            // Lines never exceed LIMIT (50), so the byte cast holds the last index.
            cursor = (byte) (lines.length - 1);
        }
    }
}
