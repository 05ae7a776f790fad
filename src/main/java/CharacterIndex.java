import java.util.Hashtable;
import java.util.Vector;

/**
 * A character or object in the world (player, monster, NPC, pet), and the static index of the
 * objects in view: lists by kind, look-up by id, occupancy.
 */
public class CharacterIndex {

    /** Every object in view; an object added to one of the lists below is added here too. */
    public static Vector allObjects = new Vector();

    /** The same list as allObjects (the objects whose hidden flag command 642 sets). */
    public static Vector entities = allObjects;

    /** Players in view. */
    public static Vector players = inView();

    /** Monsters in view. */
    public static Vector monsters = inView();

    /** NPCs (Actor2) on the map. */
    public static Vector npcs = inView();

    /** Pets and summons (RemoteCharacter) in view. */
    public static Vector characters = inView();

    /** The dialog opened when the server list arrives. */
    public static Dialog dialog;

    /** The character's saved client data (command 2705), kept as sent. */
    public static byte[] savedData = new byte[0];

    public int id;
    public String name;
    public byte level;
    public int mapId;
    public int mapZ;
    public int posX;
    public int posY;
    public byte tileX;
    public byte tileY;
    /** Facing, 0..7 (see calcDir). */
    public int dir;
    /** Where the object walks to; equal to posX/posY when it stands. */
    public int targetX;
    public int targetY;
    public boolean moving;
    /** Walk speed, or the time in ms the walk takes (moveTo). */
    public int speed;
    public int moveTime;
    public long moveStart;
    /** Current animation and its frame. */
    public int anim;
    public int frame;
    /** Current action/pose id (0 idle, 2 walk, 5 dead). */
    public int state;
    /** 0 idle, 1 acting, 2 attacking. */
    public int actionState;
    public boolean inAction;
    public byte status;
    public byte subStatus;
    public byte grade;
    public byte hpPercent = 100;
    public byte mpPercent = 100;
    /** Health as the server last sent it (command 1225). */
    public long health;
    public boolean dead;
    public boolean hidden;
    /** True only for the local player. */
    public boolean isLocal;
    /** Ticks to wait before the next health change is shown. */
    public int waitTicks;
    public int modelId;
    /** The number the server knows this object's cell by (sent by writeCurrentLevel). */
    public int index;
    /** Active effects: effect id (Integer) -> short[2] data. */
    public Hashtable effects = new Hashtable();
    /** Timed events (ScheduledEvent) shown for this object. */
    public Vector scheduledEvents = new Vector();

    /** A list of objects in view: holds each object once and feeds allObjects. */
    private static Vector inView() {
        return new Vector() {
            public synchronized void addElement(Object o) {
                // An object already listed is not added twice, but is still checked against
                // allObjects.
                if (!contains(o)) {
                    super.addElement(o);
                }
                // Keeps allObjects holding every object of the kind lists; adding straight to
                // allObjects does not reach them.
                if (!allObjects.contains(o)) {
                    allObjects.addElement(o);
                }
            }
        };
    }

    /** The object in view with this id, the local player included; null if none. */
    public static CharacterIndex findById(int id) {
        // Checked first, so the local player is found even when it is not in allObjects.
        if (GameState.player != null && GameState.player.id == id) {
            return GameState.player;
        }
        return lookup(allObjects, id);
    }

    public static CharacterIndex find(int id) {
        return findById(id);
    }

    public static CharacterIndex findCharacter(int id) {
        return findById(id);
    }

    /** The player in 'list' with this id; null if none. */
    public static Player findById(Vector list, int id) {
        // Throws ClassCastException if the match in the list is not a Player.
        return (Player) lookup(list, id);
    }

    public static Player find(Vector list, int id) {
        return findById(list, id);
    }

    public static Player findIn(Vector list, int id) {
        return findById(list, id);
    }

    /** The local player or a player in view with this id. */
    public static Player findPlayer(int id) {
        if (GameState.player != null && GameState.player.id == id) {
            return GameState.player;
        }
        return findById(players, id);
    }

    public static MonsterObject findMonster(int id) {
        return (MonsterObject) lookup(monsters, id);
    }

    public static Actor2 findNpc(int id) {
        return (Actor2) lookup(npcs, id);
    }

    public static Actor2 findActor2(int id) {
        return findNpc(id);
    }

    /** The pet or summon in view with this id. */
    public static RemoteCharacter findRemote(int id) {
        return (RemoteCharacter) lookup(characters, id);
    }

    private static CharacterIndex lookup(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            CharacterIndex c = (CharacterIndex) list.elementAt(i);
            // Null entries are skipped; with an id listed twice the first match wins.
            if (c != null && c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** Takes the object out of every list; the object itself stays usable. */
    public static void removeById(int id) {
        // allObjects is included, so the object also leaves entities, which is the same list.
        Vector[] lists = {players, monsters, npcs, characters, allObjects};
        for (int l = 0; l < lists.length; l++) {
            // Walks backwards so a removal does not skip the next element; every copy of the id
            // goes.
            for (int i = lists[l].size() - 1; i >= 0; i--) {
                CharacterIndex c = (CharacterIndex) lists[l].elementAt(i);
                if (c != null && c.id == id) {
                    lists[l].removeElementAt(i);
                }
            }
        }
    }

    /** True when a visible object in view stands on (x, y). */
    public static boolean occupied(int x, int y) {
        for (int i = 0; i < allObjects.size(); i++) {
            CharacterIndex c = (CharacterIndex) allObjects.elementAt(i);
            // Hidden or dead objects do not block a cell; the local player counts only if it is
            // listed in allObjects.
            if (c != null && !c.hidden && !c.isDead() && c.posX == x && c.posY == y) {
                return true;
            }
        }
        return false;
    }

    public static boolean canMoveTo(int x, int y) {
        // Negative coordinates are refused; no upper bound is checked here.
        return x >= 0 && y >= 0 && !occupied(x, y);
    }

    /** Monsters are hostile; other players only while the local player is in PK mode. */
    public static boolean isHostile(CharacterIndex c) {
        // The local player is never hostile. && binds tighter than ||, so the PK check applies
        // only to players.
        return c != null && !c.isLocal && (c.isMonster()
                || c.isPlayer() && GameState.player != null && GameState.player.pkMode);
    }

    /** Command 2705: a count byte, then that many bytes of saved client data. */
    public static void loadFrom(ByteReader reader) {
        // The count is one unsigned byte, so at most 255 bytes are kept; the previous data is
        // replaced.
        savedData = reader.readBytes(reader.readVarByte());
    }

    /** Pixel width of n characters of the game font (10 px each). */
    public static int width(int n) {
        // E.g. 12 characters give 120 px.
        return n * 10;
    }

    /** Pixel height of n lines of the game font (12 px each). */
    public static int height(int n) {
        // E.g. 3 lines give 36 px.
        return n * 12;
    }

    public boolean isPlayer() {
        return false;
    }

    public boolean isMonster() {
        return false;
    }

    public boolean isNpc() {
        return false;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isTargetable() {
        // The local player is never a target, even when visible and alive.
        return !hidden && !dead && !isLocal;
    }

    /** A cell holding a visible, living object. */
    public boolean isValid() {
        // A null name marks an empty cell, as isEmpty checks.
        return name != null && !hidden && !dead;
    }

    /** A cell whose object is busy in an action. */
    public boolean isLocked() {
        return inAction;
    }

    /** A cell with no object in it. */
    public boolean isEmpty() {
        return name == null;
    }

    /** Puts the object standing on map 'mapId' at (x, y), facing 'dir'. */
    public void place(int mapId, int x, int y, int dir) {
        this.mapId = mapId;
        posX = x;
        posY = y;
        this.dir = dir;
        // Any walk in progress ends at the new position.
        stop();
    }

    public void stop() {
        moving = false;
        // A target equal to the position marks the object as standing.
        targetX = posX;
        targetY = posY;
    }

    public void setAnimation(int anim, int frame) {
        this.anim = anim;
        this.frame = frame;
    }

    public void setAction(int action) {
        state = action;
        frame = 0;
    }

    /** Direction 0..7 from one point to another: 0 east, then clockwise (screen y grows down). */
    public int calcDir(int fromX, int fromY, int toX, int toY) {
        // Same point: the current facing is kept, since there is no direction to compute.
        if (fromX == toX && fromY == toY) {
            return dir;
        }
        // Each step is 45 degrees; +8 then %8 brings negative steps into 0..7. E.g. a target
        // straight up (dx 0, dy -1) gives -2, so 6.
        return ((int) Math.round(Math.atan2(toY - fromY, toX - fromX) / (Math.PI / 4)) + 8) % 8;
    }

    public void faceTo(int x, int y) {
        dir = calcDir(posX, posY, x, y);
    }

    /** Stops walking so the attack is played where the object stands. */
    public void prepareAttack() {
        stop();
    }

    public void playAttack(int anim) {
        inAction = true;
        // The animation is always 4; the argument goes into frame.
        setAnimation(4, anim);
    }

    public void die() {
        stop();
        dead = true;
        inAction = false;
        // Health and its percentage drop to zero; mpPercent is left as it was.
        hpPercent = 0;
        health = 0;
        actionState = 0;
    }

    /** Back to a living, idle object (respawn); the state stays as init set it. */
    public void reset() {
        // hpPercent goes back to 100; health, mpPercent and the scheduled events are left
        // unchanged.
        stop();
        dead = false;
        inAction = false;
        actionState = 0;
        hpPercent = 100;
        effects.clear();
    }

    public void setHealth(long value) {
        health = value;
    }

    /** Adds effect 'id' with empty data; false if the object has it already. */
    public boolean addEffect(int id) {
        // Integer keys, so equal ids find the same entry in the Hashtable.
        Integer key = Integer.valueOf(id);
        if (effects.containsKey(key)) {
            return false;
        }
        effects.put(key, new short[2]);
        return true;
    }

    /** The key of effect 'id', or null if the object does not have it. */
    public Object getEffect(short id) {
        Integer key = Integer.valueOf(id);
        // Returns the key, not the short[2] data, so it can go straight to removeEffect.
        return effects.containsKey(key) ? key : null;
    }

    public void removeEffect(Object key) {
        // A null key, from an effect the object lacks, is ignored.
        if (key != null) {
            effects.remove(key);
        }
    }

    public void addEvent(ScheduledEvent event) {
        scheduledEvents.addElement(event);
    }

    public void clearEvents() {
        scheduledEvents.removeAllElements();
    }

    public ScheduledEvent findEvent(int id) {
        for (int i = 0; i < scheduledEvents.size(); i++) {
            ScheduledEvent e = (ScheduledEvent) scheduledEvents.elementAt(i);
            // Null entries are skipped; the first event with the id wins.
            if (e != null && e.id == id) {
                return e;
            }
        }
        return null;
    }
}
