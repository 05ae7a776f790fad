import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The game's global state: the clock, the text tables, the local player and the lists the
 * handlers fill, and what the screen shows (state, dialog, message lines, alerts, menus, hints).
 * No renderer is kept; what would be drawn stays in these fields.
 */
public class GameState {

    /** Message lines and alerts kept at most (the oldest go first). */
    private static final int MAX_LINES = 50;

    // ---- network, session and login ----

    /** The global packet handler; null when the session is dropped. */
    public static PacketHandler packets;
    public static Player player;
    public static Crypto crypto = new Crypto();
    public static boolean loggedIn;
    public static boolean autoLogin;
    public static boolean relogin;
    public static boolean legacyLogin;
    public static boolean selectingRole;
    public static boolean roleLocked;
    public static boolean loginReady;
    public static boolean gameInit;
    public static int loginAttempts;
    public static int loginStep;
    public static int loginServerId;
    /** The id of the last arena login (setLoginId). */
    public static int loginId;
    public static byte loginMode;
    public static String loginKey;
    public static String playerName;
    public static Dialog loginDialog;
    public static int userId;
    /** The id of the role chosen to play (ClientState.selectCharacter), sent with 2153/2154. */
    public static int roleId;
    public static int clientVersion;
    public static int serverFlag;
    public static int[] serverValues = new int[4];
    public static Vector servers = new Vector();
    public static Vector extraServers = new Vector();
    public static int latency;
    public static long lastPing;
    public static int moveSeq;
    public static byte accessLevel;
    public static byte lastResult;

    // ---- what the screen shows ----

    /** The current screen/state id (changeState and its aliases; getState). */
    public static int screen;
    /** The screen to go back to when a window opened with keep=true closes. */
    public static int previousScreen;
    /** Menus and views opened on top of the screen (Integer ids). */
    public static Vector views = new Vector();
    /** The open panel (setPanel), 0 for none. */
    public static int panel;
    /** Set by handlers after they change what is shown (mostly 3). */
    public static int state;
    public static int screenState;
    public static int subState;
    public static int mode;
    public static int pendingView;
    public static int focus;
    public static int windowType;
    public static boolean needsRedraw;
    public static boolean refreshView;
    public static boolean layoutDirty;
    public static boolean statsDirty;
    public static boolean permsDirty;
    /** The on/off switch of command 1228. */
    public static boolean switchOn = true;

    /** The scrolling message line, oldest first. */
    public static Vector messages = new Vector();
    /** Every alert/notice/popup shown, oldest first; alert is the one on screen. */
    public static Vector alerts = new Vector();
    public static String alert;
    public static int alertKind;
    /** When a timed alert goes away (currentTime), 0 if it stays. */
    public static long alertUntil;
    public static boolean alertsEnabled = true;
    public static Vector messageQueue = new Vector();
    public static Vector notices = new Vector();

    /** The open dialog or confirm prompt. */
    public static boolean dialogOpen;
    public static int dialogKind;
    public static String dialogTitle;
    public static String dialogCaption;
    public static String dialogText;
    /** Buttons of a prompt, or the extra value of a dialog. */
    public static int dialogArg;
    /** The open dialog is a prompt waiting for the user's answer (showConfirm). */
    public static boolean prompting;
    /** When a timed prompt closes by itself (currentTime), 0 if never. */
    public static long dialogDeadline;
    public static int dialogId;
    public static byte dialogType;
    public static short dialogOption;
    public static byte dialogPageSize;
    public static int[] dialogPath;
    public static int dialogObjectId;
    public static CharacterIndex dialogNpc;
    public static String scriptDialogTitle;

    /** The "waiting for the server" indicator. */
    public static boolean waiting;
    /** Opening order of the dialog and the waiting indicator (see closeWindows). */
    private static int windowSeq;
    private static int dialogSeq;
    private static int waitSeq;

    /** Hint bubbles on screen (Integer ids) and when some were shown. */
    public static Vector hints = new Vector();
    public static long[] hintTimes = new long[4];
    /**
     * The same array as hintTimes, so a write through either name shows in both.
     */
    public static long[] alertTimes = hintTimes;

    // ---- menus and lists ----

    /** The menu of the NPC or script dialog, built by initMenu/setMenuItem. */
    public static Menu menu = new Menu(0);
    /**
     * Starts as the dialog menu; initMenu replaces menu but leaves this pointing at the previous
     * one until openMenu(list, id) sets it.
     */
    public static Menu activeMenu = menu;
    public static Menu statsMenu = new Menu(0);
    public static int menuState;
    public static int menuId;
    public static int menuSub;
    public static int menuPage;
    public static byte menuType;
    public static int[] menuValues;
    public static String[] menuTexts;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int selectedSlot;
    public static int selectedItem;
    public static int questOptionCount;
    public static boolean multiSelect;
    public static int listType;
    public static String listTitle;
    public static String[] listTexts;
    public static int listCount;
    public static int listPerPage;
    public static int listRow;
    public static int listCol;
    public static long[] listTimes;
    public static short[] listIds;
    public static int[] listValues;
    public static String[] listNames;
    public static int[] listKeys;
    public static int[] listLevels;
    public static int[] listFlags;
    public static String entryTitle;
    public static String entrySubtitle;
    public static byte entryCount;
    public static int[] entryIds;
    public static short[] entryClasses;
    public static short[] entryLevels;
    public static String[] entryNames;
    public static int[] optionIds;
    public static String[] optionNames;
    public static int choiceIndex;
    public static boolean choicesReady;
    public static int[] choiceValues;
    public static int bulletinType;
    public static byte bulletinPageSize;
    public static String[] bulletinLines;
    public static byte pageMode;
    public static byte pageNumber;
    public static byte tableRows;
    public static byte tableColumns;
    public static String[][] table;
    public static String[] names;
    public static int[] values;
    public static Hashtable nameTable;
    /** Values the server set by name (command 649). */
    public static Hashtable namedValues = new Hashtable();
    public static StringTable stringTables;
    public static byte lineCount;
    public static byte[] lineStates;

    // ---- people ----

    /** The team (party). */
    public static Vector teamMembers = new Vector();
    /**
     * The same Vector as teamMembers.
     */
    public static Vector nearbyPlayers = teamMembers;
    /** The guild members. */
    public static Vector players = new Vector();
    /**
     * The same Vector as players.
     */
    public static Vector characters = players;
    public static Vector contacts = new Vector();
    public static Player chatTarget;
    public static CharacterIndex localChar;
    public static int requestId;
    public static int requesterId;
    public static int requestType;
    public static String requestName;
    public static RequestQueue requests = new RequestQueue();
    public static boolean requestPending;
    public static boolean requestAccepted;
    public static boolean requestRejected;
    public static boolean requestDone;
    public static boolean requestFailed;
    public static boolean noticeReceived;
    public static int noticeTimer;
    public static boolean autoCounterAttack;
    public static boolean isFull;
    public static int activeSlot = -1;
    public static boolean[] slotLocks = new boolean[4];
    public static boolean lockAll;
    public static LockTable lockTable = new LockTable();
    public static CooldownTable cooldownTable = new CooldownTable();
    public static SkillBar skillBar = new SkillBar();
    public static ChatBox chatBox = new ChatBox();
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static byte sideA;
    public static byte sideB;
    public static int[] sizes = new int[2];
    public static int[] offsets = new int[2];
    public static int sceneIndex;
    public static boolean spectating;
    public static boolean lobbyOpen;
    public static int focusIndex;
    public static short focusId;
    public static short focusCount;
    /** The map marker the view is centred on (focusEntry). */
    public static UnitEntry focusedEntry;

    // ---- items ----

    public static ItemBox inventory;
    public static ItemBox bag;
    public static ItemBox equipment;
    public static ItemBox storageBox;
    public static ItemBox storageSource;
    public static ItemBox storageView;
    public static ItemBox viewedEquipment;
    public static ItemBox itemBox;
    /** The other side's items in a trade, new with each command 905. */
    public static ItemBox listingBox;
    public static ItemBox previousBox;
    /** The box the screen shows (1004's viewed equipment); a storage page opened then takes its place. */
    public static ItemBox openBox;
    public static ItemBox currentBox;
    public static String viewedName;
    public static int storageId;
    public static int storageMode;
    public static String storageTitle;
    public static String storageSubtitle;
    public static String shopTitle;
    public static byte tradeSlot;
    public static byte tradeIndex;
    public static boolean tradeLocked;
    public static boolean tradeDialogOpen;
    public static int tradePage;
    public static int pendingRequest;
    public static int trackId;
    public static int trackValue;
    public static int serviceId;
    public static boolean mallOpen;
    public static boolean mallLoaded;
    public static int mallPage;
    public static boolean[] mallTabs = new boolean[4];
    public static String welcomeText;

    // ---- map ----

    public static int currentMapId;
    public static int currentMap;
    public static int mapId;
    public static int mapVersion;
    public static int mapZ;
    public static String mapName;
    public static boolean mapChanged;
    public static int pendingMap = -1;
    public static byte[] mapBlob;
    public static byte[] mapExtra;
    public static byte[] mapTiles;
    public static int mapCols;
    public static int mapRows;
    public static int mapWidthPx;
    public static int mapHeightPx;
    public static int mapCrc;
    public static int mapExtraId;
    public static int[] mapValues;
    /** What the last map load (command 3002) brought. */
    public static String mapSubtitle;
    public static String[] mapLabels;
    public static int[] mapLabelIds;
    public static long mapFlags;
    public static Item2 mapItem;
    public static byte mapKind;
    public static Vector mapObjectIds = new Vector();
    /** Map entities (Unit, UnitEntry). */
    public static Vector effects = new Vector();
    public static MapView mapView = new MapView();
    public static TileSet tileSet = new TileSet();
    public static int zoneId;
    public static int zoneFlags;
    public static String zoneTitle;
    public static int[] zoneSprites;
    public static byte areaType;
    public static int region;
    public static boolean inInstance;
    public static boolean refreshNpcs;
    public static boolean refreshQuests;
    public static boolean refreshMarkers;

    // ---- events and timers ----

    public static int eventId;
    public static String eventTitle;
    public static String eventDescription;
    public static short eventPage;
    public static short eventPageCount;
    public static byte eventType;
    public static String eventNote;
    public static short eventMin;
    public static short eventMax;
    public static short eventStep;
    public static int[] eventOptionIds;
    public static String[] eventOptionLabels;
    public static boolean eventReady;
    public static boolean timerActive;
    public static boolean timerStarted;
    public static long markTime;
    public static boolean optionEnabled;
    public static long copyId;
    public static long copyKey;
    public static byte copyLevel;
    public static String copyName;
    public static String copyInfo;

    // ---- clock ----

    /** The one clock of the game, in milliseconds. */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // ---- texts ----

    /** Loaded text tables by resource name (Properties). */
    private static Hashtable tables = new Hashtable();

    /** The text with this id from the resource table name; the id itself if it has none. */
    private static String lookup(String name, int id) {
        // Each table is loaded once and cached by name.
        Properties p = (Properties) tables.get(name);
        if (p == null) {
            p = new Properties();
            InputStream in = GameState.class.getResourceAsStream("/" + name + ".properties");
            if (in != null) {
                try {
                    // The table is read as UTF-8.
                    p.load(new InputStreamReader(in, "UTF-8"));
                    in.close();
                } catch (IOException e) {
                    // A failed read is logged, and whatever was read so far is cached and used.
                    StringCodec.log("text table " + name + ": " + e);
                }
            }
            // Cached even when the resource is missing, so a missing table is not looked up again.
            tables.put(name, p);
        }
        // A missing id falls back to its own digits; e.g. id 42 gives "42".
        return p.getProperty(String.valueOf(id), String.valueOf(id));
    }

    /** A text of the message table (messages.properties). */
    public static String getText(int id) {
        return lookup("messages", id);
    }

    /** A text of the UI label table (labels.properties). */
    public static String getLabel(int id) {
        return lookup("labels", id);
    }

    /** A text of a numbered table: the server's string table when it stands for it, else table<n>.properties. */
    public static String getText(int table, int id) {
        // The server's table stands in only for its own kind; a null from it falls back to the
        // file.
        if (stringTables != null && stringTables.kind == table) {
            String s = stringTables.get(id);
            if (s != null) {
                return s;
            }
        }
        return lookup("table" + table, id);
    }

    public static String errorText(int id) {
        // Error texts come from numbered table 0.
        return getText(0, id);
    }

    // ---- message line and alerts ----

    private static void add(Vector lines, String text) {
        lines.addElement(text);
        // With more than MAX_LINES lines the oldest is dropped; e.g. the 51st line removes the
        // first.
        if (lines.size() > MAX_LINES) {
            lines.removeElementAt(0);
        }
    }

    /** Adds a line to the scrolling message line. */
    public static void addMessage(String text) {
        add(messages, text);
    }

    /** Shows text in the alert box; kind is its style (0 plain, 1 modal, others icons). */
    public static void showMessage(String text, int kind) {
        alert = text;
        alertKind = kind;
        // Cleared so a plain alert stays; showTimedAlert sets the deadline after this call.
        alertUntil = 0;
        add(alerts, text);
    }

    public static void showMessage(String text, boolean modal) {
        // true maps to kind 1 (modal), false to kind 0.
        showMessage(text, modal ? 1 : 0);
    }

    public static void showMessage(String text) {
        showMessage(text, 0);
    }

    public static void showAlert(String text, int kind) {
        showMessage(text, kind);
    }

    public static void showAlert(String text, boolean modal) {
        showMessage(text, modal);
    }

    public static void showAlert(String text) {
        showMessage(text);
    }

    public static void showNotice(String text, boolean modal) {
        showMessage(text, modal);
    }

    public static void showNotice(String text) {
        showMessage(text);
    }

    public static void showPopup(String text) {
        showMessage(text, true);
    }

    public static void showTip(String text) {
        showMessage(text);
    }

    /** An alert that goes away after ms milliseconds. */
    public static void showTimedAlert(String text, int kind, int ms) {
        showMessage(text, kind);
        // Must come after showMessage, which resets alertUntil to 0.
        alertUntil = currentTime() + ms;
    }

    public static void showToast(String text, int kind, int ms) {
        showTimedAlert(text, kind, ms);
    }

    /** A notice of command 1093: kept in notices and shown on the message line. */
    public static void addNotice(byte id, byte type, int value, String text) {
        // Stored as {Byte id, Byte type, Integer value, text}; this list is not capped by
        // MAX_LINES.
        notices.addElement(new Object[] {Byte.valueOf(id), Byte.valueOf(type), Integer.valueOf(value), text});
        addMessage(text);
    }

    /** A message about a place on the map; shown when it is on the current map. */
    public static void showMapMessage(String text, int map, int teamId, short x, short y, int kind) {
        // Messages for other maps are dropped.
        if (map == currentMap) {
            // The coordinates are appended; e.g. x 12 and y 34 give "text (12, 34)".
            addMessage(text + " (" + x + ", " + y + ")");
        }
    }

    // ---- hints ----

    /** Shows the hint bubble id until clearHint(id). */
    public static void showHint(int id) {
        Integer key = Integer.valueOf(id);
        if (!hints.contains(key)) {
            hints.addElement(key);
        }
    }

    public static void clearHint(int id) {
        hints.removeElement(Integer.valueOf(id));
    }

    public static void setAlert(int id) {
        showHint(id);
    }

    public static void clearAlert(int id) {
        clearHint(id);
    }

    public static void showTip(int id) {
        showHint(id);
    }

    // ---- dialogs and prompts ----

    /** Opens a dialog of this kind with the title, caption and text already set. */
    public static void openDialog(int kind) {
        dialogKind = kind;
        dialogOpen = true;
        prompting = false;
        dialogDeadline = 0;
        // dialogSeq and waitSeq share windowSeq, so closeWindows can tell which of the two opened
        // first.
        dialogSeq = ++windowSeq;
    }

    public static void openDialog(int kind, String title, String text, int extra) {
        dialogTitle = title;
        dialogText = text;
        dialogArg = extra;
        openDialog(kind);
    }

    public static void showDialog(int kind, String title, String text, int extra) {
        openDialog(kind, title, text, extra);
    }

    /**
     * Opens a prompt the user answers later; it closes by itself after timeoutMs (0: never).
     * Returns false, opening nothing, while another prompt is still up.
     */
    public static boolean showConfirm(int kind, String title, String text, int buttons, long timeoutMs) {
        // Only an unanswered prompt blocks; a plain dialog is replaced. An expired prompt is
        // closed by isDialogActive first and does not block.
        if (isDialogActive() && prompting) {
            return false;
        }
        openDialog(kind, title, text, buttons);
        // Set after openDialog, which clears prompting and the deadline.
        prompting = true;
        // A timeout of 0 or less means the prompt never closes by itself.
        dialogDeadline = timeoutMs > 0 ? currentTime() + timeoutMs : 0;
        return true;
    }

    public static boolean showTimedDialog(int kind, String title, String text, int buttons, long timeoutMs) {
        return showConfirm(kind, title, text, buttons, timeoutMs);
    }

    public static boolean confirm(int kind, String title, String text, int buttons) {
        return showConfirm(kind, title, text, buttons, 0L);
    }

    /** Whether a dialog is up; a timed prompt past its deadline is closed first. */
    public static boolean isDialogActive() {
        // Closing here means merely asking whether a dialog is up can end an expired prompt.
        if (dialogOpen && dialogDeadline != 0 && currentTime() >= dialogDeadline) {
            closeDialog();
        }
        return dialogOpen;
    }

    public static void closeDialog() {
        dialogOpen = false;
        prompting = false;
        dialogDeadline = 0;
    }

    public static void closeDialogs() {
        closeDialog();
        // Closes the dialog and every open view.
        closeMenus();
    }

    /** The client cannot ask the user now (a prompt or the waiting indicator is up). */
    public static boolean isPromptBlocked() {
        // && binds before ||, so waiting alone blocks whatever the dialog's state.
        return waiting || isDialogActive() && prompting;
    }

    public static boolean isBusy() {
        return isPromptBlocked();
    }

    public static boolean isReady() {
        return isPromptBlocked();
    }

    // ---- waiting for the server ----

    public static void showWaiting() {
        waiting = true;
        // Recorded so closeWindows can compare the indicator's order with the dialog's.
        waitSeq = ++windowSeq;
    }

    public static void waitForReply() {
        showWaiting();
    }

    public static void closeWaitDialog() {
        // Only hides the indicator; the dialog is left as it is.
        waiting = false;
    }

    public static void endWaiting() {
        closeWaitDialog();
    }

    public static void hideLoading() {
        closeWaitDialog();
    }

    public static boolean isWaiting() {
        return waiting;
    }

    public static boolean isLoading() {
        return isWaiting();
    }

    /**
     * Ends a reply: dismisses the waiting indicator and the dialog that was up before it (the
     * one the request came from). A dialog the reply itself opened stays.
     */
    public static void closeWindows() {
        // Example: a dialog opened at 5 and waiting at 6 means the dialog is closed; a dialog
        // opened at 7 by the reply stays. Without the waiting indicator no dialog is closed.
        if (waiting && dialogOpen && dialogSeq < waitSeq) {
            closeDialog();
        }
        closeWaitDialog();
    }

    /** Ends a reply (closeWindows) and clears the dialog's title and text. */
    public static void clearDialog() {
        closeWindows();
        // Cleared after closeWindows, even when the dialog itself stays open.
        dialogTitle = dialogText = null;
    }

    /** A reply begins to fill a screen: the request is answered. */
    public static void beginUpdate() {
        closeWindows();
    }

    // ---- screens, menus, views ----

    /** Switches to screen id; with keep, the current one is remembered to go back to. */
    public static void changeState(int id, boolean keep) {
        if (keep) {
            // Only one screen is remembered; a second keep overwrites the first.
            previousScreen = screen;
        }
        screen = id;
        // Every screen change requests a redraw.
        refresh();
    }

    public static void changeState(int id) {
        changeState(id, false);
    }

    public static void setState(int id) {
        changeState(id);
    }

    public static void openScreen(int id) {
        changeState(id);
    }

    public static void setScreen(int id) {
        changeState(id);
    }

    public static void showScreen(int id) {
        changeState(id);
    }

    /** Opens window id as the screen; windowType tells which window is open. */
    public static void openWindow(int id, boolean keep) {
        // windowType is set before the switch, so closeWindow can match it.
        windowType = id;
        changeState(id, keep);
    }

    public static void openWindow(int id) {
        openWindow(id, false);
    }

    /** Closes window id; if it is the screen, goes back to the remembered one. */
    public static void closeWindow(int id) {
        // Removes the id whether it is on top or is the screen.
        views.removeElement(Integer.valueOf(id));
        if (windowType == id) {
            windowType = 0;
        }
        if (screen == id) {
            // Goes back to previousScreen without keeping, so the window is not remembered.
            changeState(previousScreen);
        }
    }

    /** Sets the mode (storageMode) and, with show, opens the storage screen 47. */
    public static void setMode(int mode, boolean show) {
        storageMode = mode;
        if (show) {
            // Opened with keep, so closing screen 47 returns to the screen it came from.
            changeState(47, true);
        }
    }

    public static void changeMode(int m) {
        mode = m;
        refresh();
    }

    public static int getState() {
        return screen;
    }

    public static boolean isScreen(int id) {
        return screen == id;
    }

    /** Whether view id is open, as the screen or on top of it. */
    public static boolean isEnabled(int id) {
        // True for the screen itself as well as for views on top of it.
        return screen == id || views.contains(Integer.valueOf(id));
    }

    /** Opens menu or view id on top of the screen. */
    public static void openMenu(int id) {
        Integer key = Integer.valueOf(id);
        // Each view id is kept only once.
        if (!views.contains(key)) {
            views.addElement(key);
        }
        refresh();
    }

    public static void openMenu(Menu list, int id) {
        activeMenu = list;
        openMenu(id);
    }

    public static void setFlag(int id) {
        openMenu(id);
    }

    public static void setMenu(int id) {
        openMenu(id);
    }

    public static void closeMenus() {
        // Every view is closed, not just the last.
        views.removeAllElements();
        refresh();
    }

    public static void closePanels() {
        closeMenus();
    }

    public static void setPanel(int id, boolean open) {
        // Closing sets 0 whatever id is given.
        panel = open ? id : 0;
        refresh();
    }

    /** Board reset: every view and dialog closes. */
    public static void clearAll() {
        closeMenus();
        closeDialog();
    }

    public static void clearSelection() {
        selectedIndex = 0;
        scrollOffset = 0;
    }

    public static void resetView() {
        clearSelection();
    }

    /** Leaving the world: dialogs, views, waiting, alerts and hints are cleared. */
    public static void clearState() {
        clearAll();
        closeWaitDialog();
        alert = null;
        hints.removeAllElements();
    }

    /** The dialog menu gets size rows; the last is the closing row until set otherwise. */
    public static void initMenu(int size) {
        // A new menu replaces the old one with all its rows.
        menu = new Menu(size);
        if (size > 0) {
            // The last row, e.g. row 3 for size 4, gets text 3 of table 0 as the closing row; a
            // size of 0 adds no row.
            setMenuItem(getText(0, 3), 0, 0, size - 1);
        }
    }

    public static void setMenuSize(int size) {
        initMenu(size);
    }

    public static void setMenuItem(String label, int action, int value, int index) {
        menu.set(index, label, action, value);
    }

    /** A script option: the row runs script with the given action and value. */
    public static void addOption(String label, String script, int action, int value, int index) {
        menu.set(index, label, action, value);
        // The script is stored at the same index as its row.
        menu.scripts[index] = script;
    }

    /** A quest row: its kind is the action, its quest id the value, image its icon. */
    public static void addQuestOption(String label, short id, byte type, byte image, int index) {
        menu.set(index, label, type, id);
        // The icon is stored at the same index as its row.
        menu.icons[index] = image;
    }

    /** The dialog menu, with row first selected. */
    public static Menu getMenuList(int first) {
        // Selection is set on the shared dialog menu, which is returned itself and not copied.
        menu.selected = first;
        return menu;
    }

    /** A paged list of count entries, perPage a page, shown from the top. */
    public static void initList(int count, int perPage) {
        listCount = count;
        listPerPage = perPage;
        // A new list always starts at the first row and column.
        listRow = 0;
        listCol = 0;
        refresh();
    }

    // ---- redraw requests ----

    public static void refresh() {
        needsRedraw = true;
    }

    public static void refreshUi() {
        refresh();
    }

    public static void refreshScreen() {
        refresh();
    }

    public static void refreshState() {
        refresh();
    }

    public static void refreshView() {
        // Sets the view flag as well as the general redraw request.
        refreshView = true;
        refresh();
    }

    public static void refreshContainer(byte boxType) {
        refresh();
    }

    public static void refreshBox(byte boxType) {
        refreshContainer(boxType);
    }

    public static void onBoxChanged(byte boxType) {
        refreshContainer(boxType);
    }

    public static void refreshList() {
        refresh();
    }

    public static void refreshMenu() {
        refresh();
    }

    public static void refreshStatus() {
        refresh();
    }

    public static void refreshConfig() {
        refresh();
    }

    public static void refreshPlayers() {
        refresh();
    }

    public static void refreshItems() {
        refresh();
    }

    // ---- characters ----

    public static CharacterIndex getCharacter(int id) {
        return CharacterIndex.findById(id);
    }

    public static CharacterIndex findObject(int id) {
        return getCharacter(id);
    }

    public static CharacterIndex findCharacter(int id) {
        return getCharacter(id);
    }

    public static void stopMoving() {
        Player.stopMoving();
    }

    /** The table index of a model number sent as an unsigned short. */
    public static int getModelIndex(int modelIndex) {
        // Undoes sign extension; e.g. -1 gives 65535 and (short) 0x8001 gives 32769.
        return modelIndex & 0xffff;
    }

    /** The data of monster type typeId (resource /monsters/<id>.dat), or null if not shipped. */
    public static byte[] monsterData(int typeId) {
        InputStream in = GameState.class.getResourceAsStream("/monsters/" + typeId + ".dat");
        // A missing resource gives null without an exception.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Reads until the end of the stream, where read returns -1.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // A read error is reported the same way as a missing resource.
            return null;
        }
    }

    // ---- map ----

    /** The player enters map at (x, y). */
    public static void enterMap(int map, int x, int y) {
        currentMapId = map;
        // currentMapId is the map entered; currentMap is the one the position is on.
        setPosition(map, x, y);
    }

    public static void setPosition(int map, int x, int y) {
        currentMap = map;
        // With no player, only the map ids change.
        if (player != null) {
            player.mapId = map;
            player.posX = x;
            player.posY = y;
        }
    }

    /** The world of the current map is shown. */
    public static void onEnterMap() {
        // The entered map becomes current only here, once the world is shown.
        currentMap = currentMapId;
        mapChanged = true;
        // Entering a map answers the pending request, so the waiting indicator goes.
        closeWaitDialog();
        changeState(11);
    }

    public static void onMapEntered() {
        onEnterMap();
    }

    /** A map change starts: the entities of the old map go. */
    public static void resetState() {
        // Unit markers live in effects, so they go with the old map.
        effects.removeAllElements();
        mapObjectIds.removeAllElements();
        focusedEntry = null;
        closeMenus();
    }

    /** The map change failed: the current map is shown again. */
    public static void resetMap() {
        mapChanged = false;
        // true keeps the loaded tiles and reloads the current map as it was.
        mapView.loadMap(currentMap, true);
    }

    /** The world is left: map entities and the team go. */
    public static void resetScene() {
        resetState();
        teamMembers.removeAllElements();
        inInstance = false;
    }

    public static void prepareWorld() {
        resetScene();
    }

    public static void resetInstance() {
        inInstance = false;
    }

    /** The session ended (kicked, reconnect failed, reset by the server). */
    public static void resetSession() {
        loggedIn = false;
        // The screen state is cleared before the scene, and loggedIn is already false when that
        // happens.
        clearState();
        resetScene();
    }

    /** A login went through: the retry state starts over. */
    public static void resetLogin() {
        loginAttempts = 0;
        // Attempts start again from 0 for the next login.
        relogin = false;
    }

    public static void setLoginId(int id) {
        loginId = id;
    }

    /** Loads the zone just described (mapId, sprites, area); tiles stay when the area is the same. */
    public static void loadZone() {
        mapView.loadMap(mapId, Flags.sameArea);
        // A changed area reloads tiles only for this one load; the flag is reset to true for the
        // next.
        Flags.sameArea = true;
    }

    /** Map load (command 3002): keeps what the map screen shows and loads the map. */
    public static void loadMap(int id, String name, String subtitle, String[] labels, int[] labelIds,
            long flags, Item2 item, byte kind) {
        mapId = id;
        mapName = name;
        mapSubtitle = subtitle;
        mapLabels = labels;
        mapLabelIds = labelIds;
        mapFlags = flags;
        mapItem = item;
        mapKind = kind;
        // false always reloads the tiles of the new map.
        mapView.loadMap(id, false);
        refresh();
    }

    /** A little-endian value of length bytes at offset. */
    public static int readBlock(byte[] data, int offset, int length) {
        int v = 0;
        // The last byte is most significant; e.g. bytes 0x34 0x12 with length 2 give 0x1234.
        // Length 4 with the top bit set gives a negative int, and bytes past the fourth are
        // shifted out.
        for (int i = length - 1; i >= 0; i--) {
            v = v << 8 | data[offset + i] & 0xff;
        }
        return v;
    }

    /** A map actor (command 521) is an NPC, kept in CharacterIndex.npcs; its player shows name and title. */
    public static void addMapActor(byte type, int x, int y, int id, String name, String title, byte state,
            boolean visible) {
        Actor2 a = new Actor2();
        a.id = id;
        a.name = name;
        a.posX = x;
        a.posY = y;
        a.state = state;
        // The server sends visibility; the actor stores the opposite.
        a.hidden = !visible;
        a.player = new Player();
        a.player.name = name;
        a.player.title = title;
        // Map actors go to CharacterIndex.npcs, not to effects.
        CharacterIndex.npcs.addElement(a);
    }

    /** A unit marker (command 1292), shown and hidden by command 1293. */
    public static void addUnitEntry(byte slot, int x, int y, int id, String name, String title, byte state,
            boolean visible) {
        UnitEntry e = new UnitEntry();
        e.slot = slot;
        e.posX = x;
        e.posY = y;
        e.iconId = id;
        e.state = state;
        e.visible = visible;
        // Unit markers are kept with the map entities in effects.
        effects.addElement(e);
    }

    public static void focusEntry(UnitEntry entry) {
        focusedEntry = entry;
        refresh();
    }

    public static void turnOff() {
        switchOn = false;
        refresh();
    }

    public static void turnOn() {
        switchOn = true;
        refresh();
    }

    // ---- items, trade, shop ----

    /** Renames item itemId in the bag, the equipment and the storage. */
    public static void setItemName(int itemId, String name) {
        ItemBox[] boxes = {inventory, equipment, storageBox};
        for (int i = 0; i < boxes.length; i++) {
            // A box that is null is skipped; every box that holds the item gets the new name.
            Item2 item = boxes[i] == null ? null : boxes[i].findById(itemId);
            if (item != null) {
                item.name = name;
            }
        }
    }

    public static boolean hasPendingAction() {
        return pendingRequest != 0;
    }

    public static void openTradeDialog(int page) {
        tradePage = page;
        tradeDialogOpen = true;
        refresh();
    }

    public static void openMall() {
        mallOpen = true;
        refresh();
    }

    /** A value the server set by name (command 649). */
    public static void applyNamedValue(String name, long value) {
        // Replaces any earlier value with the same name.
        namedValues.put(name, Long.valueOf(value));
    }

    public static boolean isConnected() {
        // A missing handler or connection counts as not connected.
        return packets != null && packets.connection != null && packets.connection.isConnected();
    }
}
