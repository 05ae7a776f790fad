import java.util.Hashtable;
import java.util.Vector;

/**
 * The application: starts the client against a login server and prints what the game shows.
 * Run as {@code java -cp target/classes Launcher [server=host:port] [user=NAME] [pass=PASSWORD]
 * [lastServer=ID] [auto=true]}; what is not given comes from the saved settings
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
        Hashtable set = new Hashtable();
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            set.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        ClientState.loginAddress = (String) set.getOrDefault("server", ClientState.loginAddress);
        Constants.loginUser = (String) set.getOrDefault("user", Constants.loginUser);
        Constants.loginPass = (String) set.getOrDefault("pass", Constants.loginPass);
        ClientState.lastServerId = Integer.parseInt((String) set.getOrDefault("lastServer", "" + ClientState.lastServerId));
        GameState.autoLogin = Boolean.parseBoolean((String) set.get("auto"));
        if (ClientState.loginAddress == null || Constants.loginUser == null || Constants.loginPass == null) {
            System.out.println("usage: Launcher server=host:port user=NAME pass=PASSWORD [lastServer=ID] [auto=true]");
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
            if (over && GameState.packets == handler) {
                System.out.println("connection closed");
                break;
            }
            Thread.sleep(50);
        }
    }

    /** Prints what the screen shows now, where it changed since the last call. */
    private static void print() {
        show("screen", GameState.screen + " login " + ClientState.screen + " full " + ScreenManager.screen);
        lines("message", GameState.messages);
        lines("alert", GameState.alerts);
        show("dialog", GameState.dialogOpen
                ? GameState.dialogTitle + " | " + GameState.dialogText + " | " + join(GameState.activeMenu.labels) : "-");
        show("box", MessageBox.visible
                ? MessageBox.title + " | " + MessageBox.text + " | " + join(MessageBox.options) : "-");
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
            if (pc.name != null) {
                sb.append("\n  ").append(pc.slot).append(' ').append(pc.name).append(" (")
                        .append(pc.title).append(") id ").append(pc.id);
            }
        }
        show("characters", sb.toString());
        show("link", link == null ? "" : link + " | " + linkText);
    }

    private static void show(String label, String text) {
        Object before = shown.put(label, text);
        if (!text.equals(before == null ? "" : before)) {
            System.out.println(label + ": " + text);
        }
    }

    /** Prints the lines added to v since the last call (the oldest may have dropped off the front). */
    private static void lines(String label, Vector v) {
        Object[] now = v.toArray();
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
            System.out.println(label + ": " + now[i]);
        }
        shown.put(label, now);
    }

    private static String join(String[] items) {
        if (items == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            sb.append(i > 0 ? ", " : "").append(items[i]);
        }
        return sb.toString();
    }
}
