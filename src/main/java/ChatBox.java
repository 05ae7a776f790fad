import java.util.Vector;

/** The chat box of a pet talk (commands 1431/1433); active while it holds lines. */
public class ChatBox {

    public Vector lines = new Vector();
    /** The id that sent the last line. */
    public short speaker;
    /** The four style bytes of the last line. */
    public byte[] style = new byte[4];

    public void addMessage(short id, String text, byte a, byte b, byte c, byte d) {
        speaker = id;
        // A new array for each line, so an array taken earlier keeps the old style.
        style = new byte[] {a, b, c, d};
        lines.addElement(text);
        GameState.refresh();
    }

    public void clear() {
        lines.removeAllElements();
        GameState.refresh();
    }

    public boolean isActive() {
        // Active as long as any line remains; clear ends it.
        return !lines.isEmpty();
    }
}
