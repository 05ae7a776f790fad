import java.util.Hashtable;
import java.util.Vector;

/**
 * The application: starts the client against a login server and prints what the game shows.
 * Run as {@code java -cp target/classes Launcher [server=host:port] [user=NAME] [pass=PASSWORD]
 * [lastServer=ID] [character=ID] [auto=true]}; what is not given comes from the saved settings
 * (Preferences, client.properties).
 */
public class Launcher {
    /** The external link the server asked to open (command 3101), and its text. */
    public static String link;
    public static String linkText;
    /** The client keeps running while this is set. */
    public static volatile boolean running = true;

    /** What was printed last under each label. */
    private static Hashtable shown = new Hashtable();

    /** Opens an external link: it is kept and shown; with quit the client stops afterwards. */
    public static void open(String url, String text, boolean quit) {
        link = url;
        linkText = text;
        if (quit) {
            running = false;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Preferences.load();
        if (!configure(args)) {
            System.out.println("usage: Launcher server=host:port user=NAME pass=PASSWORD [lastServer=ID] [character=ID] [auto=true]");
            return;
        }

        GameState.packets = new PacketHandler();
        GameState.packets.connect(ClientState.loginAddress, true);
        GameState.packets.sendAccountLogin(Constants.loginUser, Constants.loginPass, GameState.playerName);
        while (running) {
            PacketHandler handler = GameState.packets;
            // Frames queued before the link went down are handled first; then the run ends.
            boolean over = handler == null || handler.connection == null || handler.connection.state == 0;
            if (handler != null) {
                handler.checkTimeout();
            }
            print();
            // If a new handler takes over GameState.packets during this pass, the run goes on;
            // only the link still current ends it.
            if (over && GameState.packets == handler) {
                System.out.println("connection closed");
                break;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Takes the key=value arguments over the saved settings and fills the login form
     * (MessageBox.loginArgs) with them; false when the server, user or password is missing.
     */
    static boolean configure(String[] args) {
        Hashtable set = new Hashtable();
        for (int i = 0; i < args.length; i++) {
            // An argument without '=' gives -1 here, and substring(0, -1) throws; a repeated key
            // keeps its last value.
            int eq = args[i].indexOf('=');
            set.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        ClientState.loginAddress = (String) set.getOrDefault("server", ClientState.loginAddress);
        Constants.loginUser = (String) set.getOrDefault("user", Constants.loginUser);
        Constants.loginPass = (String) set.getOrDefault("pass", Constants.loginPass);
        // A non-numeric value throws NumberFormatException, which ends main.
        ClientState.lastServerId = Integer.parseInt((String) set.getOrDefault("lastServer", "" + ClientState.lastServerId));
        Preferences.values[1] = Integer.parseInt((String) set.getOrDefault("character", "" + Preferences.values[1]));
        // Only "true", in any case, turns auto login on; without the argument it is false, not its
        // earlier value.
        GameState.autoLogin = Boolean.parseBoolean((String) set.get("auto"));
        // The second field of the form is left null.
        MessageBox.loginArgs = new String[] {Constants.loginUser, null, Constants.loginPass};
        return ClientState.loginAddress != null && Constants.loginUser != null && Constants.loginPass != null;
    }

    /** Prints what the screen shows now, where it changed since the last call. */
    static void print() {
        show("screen", GameState.screen + " login " + ClientState.screen + " full " + ScreenManager.screen);
        lines("message", GameState.messages);
        lines("alert", GameState.alerts);
        lines("server message", GameState.messageQueue);
        lines("chat", ChatLog.log);
        show("notice", TimedNotice.text == null ? "" : TimedNotice.text);
        show("dialog", GameState.dialogOpen ? join(" | ", new String[] {GameState.dialogTitle, GameState.dialogText,
                join(", ", GameState.activeMenu.labels)}) : "-");
        show("box", MessageBox.visible
                ? join(" | ", new String[] {MessageBox.title, MessageBox.text, join(", ", MessageBox.options)}) : "-");
        show("list", ListDialog.visible ? join(" | ", new String[] {ListDialog.title, ListDialog.subtitle,
                ListDialog.rows.size() + " rows", join(", ", ListDialog.labels)}) : "-");
        show("player dialog", DialogData.visible && DialogData.player != null ? DialogData.player.name : "-");
        // pkResult must hold at least four values when set.
        int[] pk = GameState.player == null ? null : GameState.player.pkResult;
        show("pk", pk == null ? "" : "attacker " + pk[0] + " target " + pk[1] + " exp " + pk[2] + " money " + pk[3]);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < GameState.servers.size(); i++) {
            ServerEntry se = (ServerEntry) GameState.servers.elementAt(i);
            if (se != null) {
                sb.append("\n  ").append(se.id).append(' ').append(se.name).append(' ')
                        .append(se.host).append(':').append(se.port);
            }
        }
        show("servers", sb.toString());
        sb.setLength(0);
        for (int i = 0; i < ClientState.characters.length; i++) {
            Player pc = ClientState.characters[i];
            // Every entry of ClientState.characters must be non-null; those with a null name are
            // skipped.
            if (pc.name != null) {
                sb.append("\n  ").append(pc.slot).append(' ').append(pc.name).append(" (")
                        .append(pc.title).append(") id ").append(pc.id);
            }
        }
        show("characters", sb.toString());
        show("link", link == null ? "" : link + " | " + linkText);
    }

    private static void show(String label, String text) {
        // put returns the previous text; a missing one counts as "", so an empty first text prints
        // nothing.
        Object before = shown.put(label, text);
        if (!text.equals(before == null ? "" : before)) {
            System.out.println(label + ": " + text);
        }
    }

    /** Prints the lines added to v since the last call (the oldest may have dropped off the front). */
    private static void lines(String label, Vector v) {
        Object[] now = v.toArray();
        // Lines are compared by identity, not by equals: a new String with the same text counts as
        // a new line.
        Object[] before = (Object[]) shown.getOrDefault(label, new Object[0]);
        int drop = 0;
        search:
        for (; drop < before.length; drop++) {
            for (int j = drop; j < before.length; j++) {
                if (j - drop >= now.length || before[j] != now[j - drop]) {
                    continue search;
                }
            }
            break;
        }
        for (int i = before.length - drop; i < now.length; i++) {
            // A chat line (ChatLog.log) is shown as the chat window draws it: "name: text".
            Object[] chat = now[i] instanceof Object[] ? (Object[]) now[i] : null;
            // Chat entries are arrays holding the name at index 2 and the text at index 3.
            System.out.println(label + ": " + (chat == null ? now[i] : join(": ", new String[] {(String) chat[2], (String) chat[3]})));
        }
        shown.put(label, now);
    }

    /** The items that are set (not null or empty), sep between them. */
    private static String join(String sep, String[] items) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; items != null && i < items.length; i++) {
            // Unset items are skipped, so no separator doubles or leads.
            if (items[i] != null && items[i].length() > 0) {
                sb.append(sb.length() > 0 ? sep : "").append(items[i]);
            }
        }
        return sb.toString();
    }
}
