import java.util.Hashtable;
import java.util.Vector;

/**
 * A player character. The static members hold the local player's own numbers (stats, team,
 * target, PK pair, cool-downs); the instance members every player's look and state.
 */
public class Player extends CharacterIndex {

    /** The selected target. */
    public static CharacterIndex target;

    public static int atk;
    public static int def;
    public static int hp;
    public static int mp;
    public static int str;
    public static int intel;
    public static int vit;
    public static int luk;
    public static int hit;
    public static int dodge;
    public static int crit;
    public static int expMax;
    public static int expPoint;
    public static int faction;
    /** The local player's hp and mp, kept by setHp/setMp. */
    public static int currentHp;
    public static int currentMp;
    /** The local team id; -1 without a team. */
    public static int lastSlot = -1;
    public static int teamLeaderId;
    /** Ids (Integer) of the members of the local team. */
    public static Vector teamIds = new Vector();
    /** The local player's life flag (command 640): 1 dead, 0 alive. */
    public static int selfFlag;
    /** The two status values of command 621 (flag false, flag true). */
    public static int[] statusValues = new int[2];
    public static int moveState;
    public static int panelMode;
    public static int resultId;
    /** The last position the server reported on its own (readPosition). */
    public static int reportedX;
    public static int reportedY;
    /** The screen centre, set to the local player's position. */
    public static int cameraX;
    public static int cameraY;
    /** The skill slot of the last attack sent. */
    public static int attackSlot = -1;
    /** The PK pair waiting for the user's answer, and their ids (sent when a player is gone). */
    public static Player challenger;
    public static Player accepter;
    public static int defaultChallenger;
    public static int defaultAccepter;
    /** Skill id (Integer) -> time (Long, ms) its cool-down ends. */
    public static Hashtable cooldowns = new Hashtable();

    /** An entry of the character list, not a player in the world. */
    public boolean isPreview;
    /** Slot in the character list. */
    public byte slot;
    public byte gender;
    public byte sex;
    public byte race;
    public byte job;
    public byte profession;
    public byte appearance;
    public byte camp;
    public byte quality;
    /** Variant of the model (the 4th argument of init). */
    public byte style;
    public byte hairStyle;
    public byte dressStyle;
    public byte hair;
    public byte head;
    public byte kind;
    public byte category;
    public byte statusBits;
    public byte statusFlag;
    /** Status of a contact (online, away …); 2 once removed. */
    public byte statusCode;
    public byte stateCode;
    public byte badge;
    public byte role;
    public byte mapMode;
    public short iconId;
    public short menuSelection = -1;
    public short teamId;
    public int team;
    /** 2 = team leader, 1 = member of the local team. */
    public int teamRole;
    public byte teamFlag;
    public int teamMode;
    public int groupId;
    public int rank;
    public int rankValue;
    public int reputation;
    public int points;
    public int power;
    public int memberValue;
    public int stamina;
    public int currency;
    public int gold;
    public int money;
    public int exp;
    public String title;
    public String subtitle;
    public String guild;
    public String guildName;
    public String partnerName;
    public String tagText;
    public int tagId;
    public int tagValue;
    public String statusText;
    public int statusAmount;
    public int statusDuration;
    /** 15 stats; [4] max hp, [5] max mp (for team members the hp/mp percents, full at 100). */
    public int[] stats = new int[15];
    /** The same array as stats. */
    public int[] percents = stats;
    /** The selected companion: for the local player the slot 1453 marks, for another what 1445 sends. */
    public SkillSlot equippedSlot;
    /** The look the sprite was built from (model, variant); null until built. */
    public Object sprite;
    public short[] equipment = new short[12];
    public int[] attachments = new int[3];
    public short titleImage = -1;
    public String titleLabel;
    /** Title colour as 0xAARRGGBB. */
    public int titleColor;
    public long mana;
    public int hpDelta;
    public int mpDelta;
    /** When the level-up and item-use effects started (ms, 0 = never). */
    public long levelUpTime;
    public long itemUseTime;
    public boolean inView;
    public boolean pkMode;
    /** The player declared ready (set by the screen); nothing is used meanwhile. */
    public boolean ready;
    public boolean showStates;
    public int displayMode;
    /** State type (Integer) -> {level, duration}. */
    public Hashtable states = new Hashtable();
    /** {type, state, id} of the companion, or null. */
    public int[] companion;
    /** The action last started with doAction. */
    public Effect action;
    /** {attacker id, target id, exp, money, extra} of the last PK result. */
    public int[] pkResult;

    public boolean isPlayer() {
        return true;
    }

    /** Sets name, id and the two appearance bytes (model and its variant). */
    public void init(String name, int id, byte model, byte variant) {
        this.name = name;
        this.id = id;
        modelId = model;
        style = variant;
    }

    public void setIdentity(String name, int id, int index) {
        this.name = name;
        this.id = id;
        this.index = index;
    }

    public void createSprite(String name, int id, byte race, byte profession) {
        // race and profession go in as model and variant, so the sprite holds {race, profession}.
        init(name, id, race, profession);
        sprite = new int[] {modelId, style};
    }

    public void setTitle(short image, String label, byte r, byte g, byte b, byte a) {
        titleImage = image;
        titleLabel = label;
        // Packs to 0xAARRGGBB; & 0xff keeps a negative byte from filling the high bits. E.g. r =
        // -1, g = 0, b = 0, a = -1 gives 0xFFFF0000.
        titleColor = (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
    }

    public void setAttachment(int a, int b, int c) {
        attachments[0] = a;
        attachments[1] = b;
        attachments[2] = c;
    }

    public void setEquipment(int slot, short itemId) {
        // slot must be 0-11.
        equipment[slot] = itemId;
    }

    public void setStat(int index, int value) {
        // index must be 0-14. Setting 4 or 5 changes the bar maxima, but the bars keep their
        // percents until setHp, setMp or refreshState.
        stats[index] = value;
    }

    public void setSkill(int index, int value) {
        setStat(index, value);
    }

    public void setAttr(int index, int value) {
        setStat(index, value);
    }

    public void setAttributeValue(byte index, short value) {
        setStat(index, value);
    }

    public void setHp(int value) {
        health = value;
        // stats[4] must be set first; while it is 0 the bar shows full.
        hpPercent = percent(value, stats[4]);
        if (this == GameState.player) {
            currentHp = value;
        }
    }

    public void setMp(int value) {
        mana = value;
        // stats[5] must be set first; while it is 0 the bar shows full.
        mpPercent = percent(value, stats[5]);
        if (this == GameState.player) {
            currentMp = value;
        }
    }

    /**
     * Bar percent clamped to 0-100; a max of 0 or less gives 100. E.g. 250 of 1000 is 25, 1500 of
     * 1000 is 100, -20 is 0.
     */
    private static byte percent(long value, int max) {
        if (max <= 0) {
            return 100;
        }
        // value is long, so value * 100 is done in long and does not overflow int.
        return (byte) Math.max(0, Math.min(100, value * 100 / max));
    }

    /** Recomputes the hp/mp bars; 'full' also refreshes the local player's static hp/mp. */
    public void refreshState(boolean full) {
        hpPercent = percent(health, stats[4]);
        mpPercent = percent(mana, stats[5]);
        if (full && this == GameState.player) {
            // The casts keep the low 32 bits of the stored values.
            currentHp = (int) health;
            currentMp = (int) mana;
        }
    }

    public void setExp(int value) {
        exp = value;
    }

    public void showHpDelta(int delta) {
        hpDelta = delta;
    }

    public void showMpDelta(short delta) {
        mpDelta = delta;
    }

    /** Starts the level-up effect (called before the new level is stored). */
    public void levelUp() {
        levelUpTime = GameState.currentTime();
    }

    public void playLevelUp() {
        levelUp();
    }

    public void useItem() {
        itemUseTime = GameState.currentTime();
    }

    /** Sets the body's motion and pose; motion 0 is standing, so a dead player stands up alive again (respawn). */
    public void setMotion(int motion) {
        setAnimation(motion, 0);
        // state takes the motion number as well.
        state = motion;
        if (motion == 0) {
            // Only motion 0 clears death and the action; any other motion leaves them.
            dead = false;
            actionState = 0;
        }
    }

    public void setState(int action) {
        setAction(action);
    }

    /** Standing idle again. */
    public void resetPose() {
        // Stops movement before setting the pose; unlike setMotion(0) this also clears inAction.
        stop();
        setAnimation(0, 0);
        state = 0;
        actionState = 0;
        inAction = false;
    }

    public void setInView(boolean in) {
        inView = in;
    }

    public void setTeamMode(int mode) {
        teamMode = mode;
    }

    public void setRelation(int mode) {
        setTeamMode(mode);
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void walkTo(short x, short y, int dir) {
        targetX = x;
        targetY = y;
        this.dir = dir;
        // The same point as now means no walk; only dir and the stamp change.
        moving = x != posX || y != posY;
        moveStart = GameState.currentTime();
    }

    /** The frame of attack animation 'attack'. */
    public int attackAnim(int attack) {
        return attack;
    }

    /** Starts action 'e' against the target: an attack in e's slot goes to the server. */
    public void doAction(Effect e) {
        action = e;
        // 1 while the action is started; markTarget sets 2 once an attack is sent.
        actionState = 1;
        if (target != null && GameState.packets != null) {
            // Only the low 7 bits of flags go as the slot (0-127): flags 0x85 sends slot 5.
            // Nothing is sent without a target or packet sender.
            GameState.packets.sendAttack(target.id, e.flags & 127, (short) -1, (short) -1);
        }
    }

    public boolean isBusy() {
        // Busy in any action state but 0; setMotion(0) and resetPose clear it.
        return actionState != 0;
    }

    public boolean isReady() {
        return ready;
    }

    public void addState(int type, short level, int duration) {
        // Adding a type again replaces its level and duration.
        states.put(Integer.valueOf(type), new int[] {level, duration});
        showStates = true;
    }

    public boolean hasState(int type) {
        return states.containsKey(Integer.valueOf(type));
    }

    /** Turns the state display on or off; off also forgets every state. */
    public void setHasState(boolean on) {
        showStates = on;
        if (!on) {
            // Off forgets every state; the next addState turns the display back on.
            states.clear();
        }
    }

    public void setPkMode(boolean on) {
        pkMode = on;
    }

    public void showPkResult(Player attacker, Player target, int attackId, int targetId,
            int exp, int money, int extra) {
        pkResult = new int[] {attackId, targetId, exp, money, extra};
    }

    /**
     * Command 1445: the player's selected companion; the bytes after the name come in 1453's order
     * (option, bonus, level, excellence).
     */
    public void applyUpdate(short itemId, String name, byte option, byte bonus, byte itemLevel, byte excellence) {
        // A new slot each time, so a SkillSlot taken before keeps its old values.
        SkillSlot s = equippedSlot = new SkillSlot();
        s.name = name;
        s.option = option;
        s.bonus = bonus;
        s.itemLevel = itemLevel;
        s.setExcellence(itemId, excellence);
    }

    public void setCompanion(int type, int state, int id) {
        companion = new int[] {type, state, id};
    }

    /** A player came into view: marks it in view and, if it is in the local team, its role. */
    public static void register(Player p) {
        p.setInView(true);
        markTeam(p);
    }

    private static void markTeam(Player p) {
        if (p != null && teamIds.contains(Integer.valueOf(p.id))) {
            // Leader 2, other members 1; players not in teamIds keep their role.
            p.teamRole = p.id == teamLeaderId ? 2 : 1;
        }
    }

    /** After a map change or respawn: drops players not on the current map, updates the rest. */
    public static void refreshAll() {
        // Walks backwards, since removeById takes elements out during the loop.
        for (int i = players.size() - 1; i >= 0; i--) {
            // Guards against the list shrinking by more than one element in a step.
            if (i >= players.size()) {
                continue;
            }
            Player p = (Player) players.elementAt(i);
            if (p.mapId != GameState.currentMapId) {
                removeById(p.id);
            } else {
                register(p);
            }
        }
    }

    public static void updateCamera() {
        // GameState.player must not be null here.
        cameraX = GameState.player.posX;
        cameraY = GameState.player.posY;
    }

    public static void stopMoving() {
        if (GameState.player != null) {
            GameState.player.stop();
        }
    }

    public static void resetTargets() {
        target = null;
        challenger = null;
        accepter = null;
    }

    /** Remembers the slot of the attack just sent; the local player is now attacking. */
    public static void markTarget(int slotIndex) {
        attackSlot = slotIndex;
        if (GameState.player != null) {
            // 2 marks the attack as sent; isBusy stays true until the pose is reset.
            GameState.player.actionState = 2;
        }
    }

    public static void clearTeam() {
        for (int i = 0; i < players.size(); i++) {
            Player p = (Player) players.elementAt(i);
            // Roles are cleared before teamIds is emptied below, since this check needs the ids.
            if (teamIds.contains(Integer.valueOf(p.id))) {
                p.teamRole = 0;
            }
        }
        teamIds.removeAllElements();
        teamLeaderId = 0;
        GameState.teamMembers.removeAllElements();
    }

    public static void addTeamMember(int id) {
        if (!teamIds.contains(Integer.valueOf(id))) {
            teamIds.addElement(Integer.valueOf(id));
        }
        // The role is set only if the player is in view now; register sets it when it comes into
        // view.
        markTeam(findById(players, id));
    }

    public static void markTeamMember(int id) {
        addTeamMember(id);
    }

    public static void updateStatus(int value, boolean flag) {
        // flag false writes index 0, true index 1.
        statusValues[flag ? 1 : 0] = value;
    }

    public static boolean isSelfDead() {
        return selfFlag == 1;
    }

    /**
     * Any value but 0 or 1 is neither alive nor dead.
     */
    public static boolean isAlive() {
        return selfFlag == 0;
    }

    /** PK is on unless settings entry 6 (reject challenges) is set. */
    public static boolean isPkEnabled() {
        // settings must have at least 7 entries.
        return DialogData.settings[6] == 0;
    }

    public static void setPkPair(Player c, Player a) {
        challenger = c;
        accepter = a;
        // c and a must not be null.
        defaultChallenger = c.id;
        defaultAccepter = a.id;
    }

    public static void setSkillCooldown(int skillId, int remainingMs) {
        // Stores the end time, not the time left: 3000 ms at time 10000 ends at 13000. Setting it
        // again replaces the old end.
        cooldowns.put(Integer.valueOf(skillId), Long.valueOf(GameState.currentTime() + remainingMs));
    }

    /** A member joined the group list (GameState.players): keeps its value and race. */
    public static void registerMember(int id, int value, byte race) {
        Player p = findById(GameState.players, id);
        if (p != null) {
            // Without a list entry no value is kept, but the race is still set on the player in
            // view.
            p.memberValue = value;
        }
        // Runs whether or not the member is listed.
        setMemberRace(id, race);
    }

    /** Takes the member out of the group list; the player in view leaves the group. */
    public static void removeMember(int id) {
        // Backwards, so removing keeps the indices ahead valid; every entry with this id is
        // dropped.
        for (int i = GameState.players.size() - 1; i >= 0; i--) {
            if (((Player) GameState.players.elementAt(i)).id == id) {
                GameState.players.removeElementAt(i);
            }
        }
        Player p = findPlayer(id);
        // The local player keeps its groupId.
        if (p != null && p != GameState.player) {
            p.groupId = 0;
        }
    }

    /** Sets the race of the member in the group list and of the player in view. */
    public static void setMemberRace(int id, byte race) {
        Player p = findById(GameState.players, id);
        if (p != null) {
            p.race = race;
        }
        // The list entry and the player in view may be two objects, so both get the race.
        if ((p = findPlayer(id)) != null) {
            p.race = race;
        }
    }

    /** Empties the guild list: the guild is left (853), or 1001 rebuilds it. */
    public static void clearMembers() {
        GameState.players.removeAllElements();
    }

    /** Gives the player in view with this id its team and role. */
    public static void updateMember(int id, int teamId, byte role) {
        Player p = findPlayer(id);
        if (p != null) {
            // The cast to short wraps ids above 32767: 40000 becomes -25536.
            p.teamId = (short) teamId;
            p.role = role;
        }
    }

    /** Marks the player in view with this id with contact status 'reason'. */
    public static void removeContact(int id, int reason) {
        Player p = findPlayer(id);
        if (p != null) {
            // The player stays where it is; only its status code changes.
            p.statusCode = (byte) reason;
        }
    }

    public static void resetContacts() {
        GameState.contacts.removeAllElements();
    }
}
