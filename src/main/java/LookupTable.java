import java.util.Vector;

/** The shortcut table: pairs the server sends (command 2702) and the client sends back. */
public class LookupTable {

    /** One int[] {group, key, value} for each shortcut, in the order they came. */
    public static Vector entries = new Vector();
}
