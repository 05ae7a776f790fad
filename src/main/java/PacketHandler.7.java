import java.util.Hashtable;
import java.util.Vector;

/**
 * Serialises outgoing packets into a shared buffer and parses incoming packet bodies into the
 * static game state. Every reader consumes fields in a fixed order, so skipping or reordering a
 * read shifts every field after it.
 */
public final class PacketHandler {

    public static int packetSeq = 0;
    private byte[] buffer;
    private short writePos = 0;
    private static int sequence = 0;
    public static Vector pendingQueue = new Vector();
    public long startTime = GameState.currentTime();
    private int readPos = 0;
    private int stringLength = 0;
    private int packetLength = 0;

    public static boolean connected;
    private static int pendingCount;
    public Connection connection;
    private boolean closed;

    /**
     * Only the first byte is read. Codes 1 to 6 share one text, codes 8 to 13 each map to their
     * own text, and 7 or any unlisted code shows nothing.
     */
    private void handleErrorCode() {
        byte errCode = this.readByte();
        switch (errCode) {
            case 1:
            case 2:
                GameState.showMessage(GameState.getText(1088));
                break;
            case 3:
                GameState.showMessage(GameState.getText(1088));
                break;
            case 4:
                GameState.showMessage(GameState.getText(1088));
                break;
            case 5:
                GameState.showMessage(GameState.getText(1088));
                break;
            case 6:
                GameState.showMessage(GameState.getText(1088));
                break;
            case 8:
                GameState.showMessage(GameState.getText(1089));
                break;
            case 9:
                GameState.showMessage(GameState.getText(1090));
                break;
            case 10:
                GameState.showMessage(GameState.getText(1091));
                break;
            case 11:
                GameState.showMessage(GameState.getText(1092));
                break;
            case 12:
                GameState.showMessage(GameState.getText(1093));
                break;
            case 13:
                GameState.showMessage(GameState.getText(1094));
                break;
        }
    }

    private void readPosition() {
        Player.posX = this.readShort();
        Player.posY = this.readInt();
    }

    /**
     * Replaces one row of ItemBox.attrs with the count ints that follow. When the index is out of
     * range or the count is negative, it returns before reading those ints, so they stay unread.
     */
    private void readIntArrays() {
        byte idx = this.readByte();
        byte count = this.readByte();
        if (idx < 0 || idx >= ItemBox.attrs.length || count < 0) {
            return;
        }
        ItemBox.attrs[idx] = new int[count];
        for (int i = 0; i < count; i++) {
            ItemBox.attrs[idx][i] = this.readInt();
        }
    }

    /**
     * The table is cleared before it is filled, so each packet replaces the whole map. If a key
     * repeats, its last value wins.
     */
    private void readStringTable3() {
        if (GameState.nameTable == null) {
            GameState.nameTable = new Hashtable();
        }
        GameState.nameTable.clear();
        byte count = this.readByte();
        for (int i = 0; i < count; i++) {
            short key = this.readShort();
            String value = this.readVarString();
            GameState.nameTable.put(new Integer(key), value);
        }
    }

    /**
     * loginReady and the login id are set whatever the result is. Only results 1 and 2 reset both
     * side scores to 0.
     */
    private void readLoginResult() {
        byte result = this.readByte();
        GameState.setLoginId(this.readInt());
        GameState.loginReady = true;
        switch (result) {
            case 0:
                break;
            case 1:
            case 2:
                GameState.sideA = 0;
                GameState.sideB = 0;
            default:
                break;
        }
        GameState.getText(1095);
    }

    /**
     * The first byte is read and discarded so that the fields after it line up.
     */
    private void readGameInit() {
        GameState.gameInit = true;
        this.readByte();
        GameState.mapId = this.readByte();
        GameState.mapName = this.readVarString();
        GameState.sizes[0] = this.readInt();
        GameState.sizes[1] = this.readInt();
        GameState.offsets[0] = this.readInt();
        GameState.offsets[1] = this.readInt();
        // The names and values arrays are rebuilt at exactly paramCount entries, and each entry is
        // a name followed by its int.
        byte paramCount = this.readByte();
        GameState.names = new String[paramCount];
        GameState.values = new int[paramCount];
        for (int i = 0; i < paramCount; i++) {
            GameState.names[i] = this.readVarString();
            GameState.values[i] = this.readInt();
        }
        // The map loads only after mapId and the parameters are stored, because loadMap reads the
        // new mapId.
        GameState.mapView.loadMap(GameState.mapId, false);
        GameState.refreshView();
        GameState.setScreen(29);
        GameState.sceneIndex = 0;
    }

    private void readAccess() {
        byte lvl = this.readByte();
        if (GameState.confirm(21, GameState.getLabel(162), GameState.getText(1096), 2)) {
            GameState.accessLevel = lvl;
        }
    }

    private static void readNotice() {
        GameState.getText(1097);
    }

    /**
     * Teams are numbered from 1. The byte for the local player's team goes to sideA, and every
     * other team's byte overwrites sideB, so with three teams sideB holds the last non-local one.
     */
    private void readTeamSides() {
        byte count = this.readByte();
        for (int i = 1; i <= count; i++) {
            if (i == GameState.localPlayer.team) {
                GameState.sideA = this.readByte();
                continue;
            }
            GameState.sideB = this.readByte();
        }
    }

    /**
     * Type 1 carries the full record, type 0 one property picked by index, and type 2 a character
     * id with its new state. Any other type reads nothing more.
     */
    private void readPlayerUpdate() {
        byte type = this.readByte();
        if (type == 1) {
            Item.id = this.readInt();
            Item.leaderId = this.readInt();
            Item.leaderName = this.readVarString();
            Item.title = this.readVarString();
            Item.notice = this.readVarString();
            Item.funds = this.readInt();
            Item.level = this.readVarShort();
            Item.memberCount = this.readVarShort();
            Item.memberLimit = this.readVarShort();
            Item.rank = this.readByte();
            Item.icon = this.readByte();
            Item.status = this.readByte();
            // When the leader is in the local character index, the local name replaces the name
            // just read from the packet.
            CharacterIndex found = CharacterIndex.find(GameState.characters, Item.leaderId);
            if (found != null) {
                Item.leaderName = found.name;
            }
            // The local player's group is linked only by the full record, not by single-property
            // updates.
            GameState.localPlayer.groupId = Item.id;
            return;
        }
        if (type == 0) {
            // Single-property update
            byte prop = this.readByte();
            switch (prop) {
                case 0:
                    Item.id = this.readInt();
                    break;
                case 1:
                    Item.leaderId = this.readInt();
                    CharacterIndex found = CharacterIndex.find(GameState.characters, Item.leaderId);
                    if (found != null) {
                        Item.leaderName = found.name;
                    }
                    break;
                case 2:
                    Item.leaderName = this.readVarString();
                    break;
                case 3:
                    Item.title = this.readVarString();
                    break;
                case 4:
                    Item.notice = this.readVarString();
                    break;
                case 5:
                    Item.funds = this.readInt();
                    break;
                case 6:
                    Item.level = this.readVarShort();
                    break;
                case 7:
                    Item.memberCount = this.readVarShort();
                    break;
                case 8:
                    Item.memberLimit = this.readVarShort();
                    break;
                case 9:
                    Item.rank = this.readByte();
                    break;
                case 10:
                    Item.icon = this.readByte();
                    break;
                case 11:
                    Item.status = this.readByte();
                    break;
                default:
                    break;
            }
        } else if (type == 2) {
            int charId = this.readInt();
            int info2 = this.readInt();
            Player found = CharacterIndex.find(GameState.characters, charId);
            if (found != null) {
                found.state = info2;
            }
            // The local player is updated separately, because it may not be in the characters
            // index.
            if (GameState.localPlayer.id == charId) {
                GameState.localPlayer.state = info2;
            }
        }
    }

    private void readDamageEvent() {
        short type = this.readShort();
        short targetId = this.readShort();
        byte effectCat = this.readByte();
        short value = this.readShort();
        byte nameLen = this.readByte();
        String name = this.readStringFixed(0, nameLen);
        String escapedName = StringCodec.escape(name, "$");
        int param3 = 0;
        int param4 = 0;
        // A type outside the table passes 0 and 0 as the first two parameters instead of failing.
        if (type >= 0 && type < TimedNotice.table.length) {
            param3 = TimedNotice.table[type][0];
            param4 = TimedNotice.table[type][1];
        }
        TimedNotice.show(param3, param4, targetId, effectCat, value, escapedName);
    }

    private void readMapData() {
        byte p1 = this.readByte();
        short p2 = this.readShort();
        short p3 = this.readShort();
        // A positive count comes over the wire one higher than it is stored: 5 is stored as 4,
        // while 0 stays 0.
        if (p3 > 0) {
            p3 = (short) (p3 - 1);
        }
        byte count = this.readByte();
        GameState.focusIndex = 0;
        GameState.focusId = p2;
        // When the new focus count is smaller than the previous one, focus moves to the last
        // entry. For example, 6 dropping to 4 with 3 entries gives index 2.
        if (GameState.focusCount > p3 && count > 0) {
            GameState.focusIndex = count - 1;
        }
        GameState.focusCount = p3;
        // All column arrays are replaced even when count is 0, so old rows never survive a new
        // list.
        ObjectList.ids = new int[count];
        ObjectList.kinds = new int[count];
        ObjectList.values = new int[count];
        ObjectList.counts = new int[count];
        ObjectList.titles = new String[count];
        ObjectList.levels = new short[count];
        ObjectList.flagsA = new byte[count];
        ObjectList.flagsB = new byte[count];
        ObjectList.flagsC = new byte[count];
        ObjectList.tags = new String[count];
        ObjectList.stamps = new long[count];
        ObjectList.mode = new byte[count];
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                ObjectList.ids[i] = this.readInt();
                ObjectList.levels[i] = this.readShort();
                ObjectList.titles[i] = this.readVarString();
                // With mode 10 the tag is not on the wire at all and is filled from the local
                // player's name. Reading one here would misalign every later field.
                if (p1 == 10) {
                    ObjectList.tags[i] = GameState.localPlayer.name;
                } else {
                    ObjectList.tags[i] = this.readVarString();
                }
                ObjectList.mode[i] = this.readByte();
                ObjectList.kinds[i] = this.readInt();
                ObjectList.counts[i] = this.readInt();
                ObjectList.values[i] = this.readInt();
                ObjectList.flagsA[i] = this.readByte();
                ObjectList.flagsB[i] = this.readByte();
                ObjectList.flagsC[i] = this.readByte();
                ObjectList.stamps[i] = this.readLong();
            }
        }
        // The window opens and the state applies only after all rows are stored, because both read
        // ObjectList.
        GameState.openWindow(81);
        Account.applyState(p1);
        GameState.screenState = 3;
        GameState.refresh();
    }

    private void readObjectList() {
        int count = this.readInt();
        for (int i = 0; i < count; i++) {
            short id = this.readShort();
            short key = this.readShort();
            byte value1 = this.readByte();
            int value2 = this.readInt();
            // A value1 of 0 removes the entry. Any other value inserts it or replaces it under the
            // same (id, key).
            if (value1 == 0) {
                RecordStore.entries.remove(RecordEntry.key(id, key));
                continue;
            }
            RecordStore.entries.put(RecordEntry.key(id, key),
                    new RecordEntry(id, key, value1, value2));
        }
    }

    private void readPairUpdate() {
        ServerInfo.setPing(this.readInt(), this.readInt());
    }

    private void readSpectateFlag() {
        byte b = this.readByte();
        // Only the byte 1 means true, and any other value clears the flag.
        GameState.spectating = (b == 1);
    }

    private void readLobbyFlag() {
        byte b = this.readByte();
        GameState.lobbyOpen = (b == 1);
    }

    private void readFriendList() {
        if (MapZone.list == null) {
            MapZone.list = new Vector();
        }
        // The list is emptied and refilled, and each entry is forced to a single frame.
        MapZone.list.removeAllElements();
        byte count = this.readByte();
        for (int i = 0; i < count; i++) {
            Animation anim = new Animation();
            anim.name = this.readVarString();
            anim.stepX = this.readShort();
            anim.stepY = this.readShort();
            anim.delay = this.readShort();
            anim.frames = 1;
            MapZone.list.addElement(anim);
        }
    }

    /**
     * StringCodec.finish has to run over the written bytes before they are sent. Reversing the two
     * calls would send unfinished data.
     */
    private void flushBuffer() {
        StringCodec.finish(this.buffer, 0, this.writePos);
        this.sendBytes(this.buffer, this.writePos);
    }

    /**
     * The length written into the header must equal the number of bytes written, or the packet is
     * dropped. Sizes below 4 are never sent. bytesSent grows even for a dropped packet.
     */
    private void sendBytes(byte[] data, int size) {
        int pktSize = Connection.readLength(data);
        int codeLen = Connection.readSeq(data);
        ServerInfo.bytesSent += pktSize;
        if (pktSize != size) {
            new StringBuffer().append("len!=size ").append(pktSize).append("/").append(codeLen).toString();
            return;
        }
        if (size >= 4) {
            new StringBuffer().append("send:").append(codeLen).append("/").append(pktSize).toString();
            this.connection.send(data, size);
        }
    }

    public final void sendTimeSync() {
        if (this.connection == null || !GameState.isConnected()) {
            return;
        }
        // Only the low 32 bits of the timestamp are sent.
        GameState.lastPing = TimeProvider.now();
        this.writeHeader(8, (short) -1);
        this.writeInt((int) GameState.lastPing);
        this.flushBuffer();
    }

    public final void sendAuthToken(int appId, String token) {
        byte[] appIdBytes = StringCodec.encode("240W", "UTF-8");
        if (appIdBytes == null) {
            return;
        }
        byte[] tokenBytes = StringCodec.encode(token, "UTF-8");
        // With a 10-byte token this is 4+4+4+10+4+4 = 30, since the fixed id encodes to 4 bytes.
        // The token is written before the id, but the sum does not depend on the order.
        int pktSize = 4 + appIdBytes.length + 4 + tokenBytes.length + 4 + 4;
        this.writeHeader(pktSize, (short) 513);
        this.writeInt(appId);
        this.writeInt(tokenBytes.length);
        this.writeBytes(tokenBytes);
        this.writeInt(appIdBytes.length);
        this.writeBytes(appIdBytes);
        this.writeInt(GameState.clientVersion);
        this.writeInt(10001);
        this.flushBuffer();
    }

    public final void sendCancel(int value) {
        this.writeHeader(8, (short) 514);
        this.writeInt(0);
        this.flushBuffer();
    }

    public final void sendHeartbeat() {
        this.writeHeader(4, (short) 519);
        this.flushBuffer();
    }

    public final void sendSetPosition(int x, int y) {
        this.writeHeader(48, (short) 523);
        this.writeInt(x);
        this.writeInt(y);
        this.writeInt(0);
        this.flushBuffer();
    }

    public final void sendItemUse(int objId, short itemCode) {
        try {
            this.writeHeader(0, (short) 524);
            this.writeInt(objId);
            this.writeShort2(itemCode);
            this.flushBuffer();
        } catch (Exception ex) {
            return;
        }
    }

    public final void sendSelect(int value) {
        this.writeHeader(0, (short) 600);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendLeave() {
        this.writeHeader(4, (short) 525);
        this.flushBuffer();
    }

    public final void sendMove(short x, short y, short z) {
        this.writeHeader(12, (short) 527);
        this.writeShort2((short) GameState.moveSeq);
        this.writeShort2(x);
        this.writeShort2(y);
        this.writeShort2(z);
        this.flushBuffer();
    }

    /**
     * The first byte chooses legacy (0) or current (1) login. The current path also sets a flag
     * and a control mode as side effects.
     */
    private void writeAccountInfo() {
        if (GameState.legacyLogin) {
            this.writeByte((byte) 0);
        } else {
            this.writeByte((byte) 1);
            Constants.flags[2] = 1;
            Controls.setMode(true, 5);
        }
        this.writeInt(Build.version);
        this.writeString(GameState.playerName);
    }

    public final void sendAccountLogin(String account, String password, String realName) {
        if (account == null || password == null) {
            return;
        }
        // The password is sent only in its crypto-encoded form, each field prefixed with its int
        // length.
        byte[] encPass = GameState.crypto.encode(password);
        byte[] accountRaw = StringCodec.encode(account, "UTF-8");
        this.writeHeader(0, (short) 256);
        this.writeAccountInfo();
        this.writeInt(accountRaw.length);
        this.writeBytes(accountRaw);
        this.writeInt(encPass.length);
        this.writeBytes(encPass);
        this.writeInt(0);
        this.writeInt(7);
        this.flushBuffer();
    }

    public final void sendRegister(String script, String param) {
        if (script == null || param == null) {
            return;
        }
        byte[] encParam = GameState.crypto.encode(param);
        byte[] scriptRaw = StringCodec.encode(script, "UTF-8");
        int pktSize = 4 + scriptRaw.length + 4 + encParam.length + 4;
        this.writeHeader(pktSize, (short) 257);
        this.writeInt(scriptRaw.length);
        this.writeBytes(scriptRaw);
        this.writeInt(encParam.length);
        this.writeBytes(encParam);
        this.writeInt(10001);
        this.writeAccountInfo();
        this.writeInt(7);
        new StringBuffer().append(param).append("PW(").append(encParam).append(",").append(encParam.length).append(")").toString();
        this.flushBuffer();
    }

    public final void sendCreateRoom(String name, String level, String version) {
        if (name == null || level == null || version == null) {
            return;
        }
        byte[] encLevel = GameState.crypto.encode(level);
        byte[] encVersion = GameState.crypto.encode(version);
        byte[] nameRaw = StringCodec.encode(name, "UTF-8");
        int pktSize = 4 + nameRaw.length + 4 + encLevel.length + 4 + encVersion.length + 4;
        this.writeHeader(pktSize, (short) 259);
        this.writeInt(nameRaw.length);
        this.writeBytes(nameRaw);
        this.writeInt(encLevel.length);
        this.writeBytes(encLevel);
        this.writeInt(encVersion.length);
        this.writeBytes(encVersion);
        this.flushBuffer();
    }

    public final void sendJoinRoom(String name, String level, String version) {
        if (name == null || level == null || version == null) {
            return;
        }
        byte[] encLevel = GameState.crypto.encode(level);
        byte[] nameRaw = StringCodec.encode(name, "UTF-8");
        byte[] versionRaw = StringCodec.encode(version, "UTF-8");
        int pktSize = 4 + nameRaw.length + 4 + encLevel.length + 4 + versionRaw.length + 4;
        this.writeHeader(pktSize, (short) 263);
        this.writeInt(nameRaw.length);
        this.writeBytes(nameRaw);
        this.writeInt(encLevel.length);
        this.writeBytes(encLevel);
        this.writeInt(versionRaw.length);
        this.writeBytes(versionRaw);
        this.flushBuffer();
    }

    public final void sendCreateGame(String s1, String s2, String s3, String s4) {
        if (s1 == null || s2 == null || s3 == null || s4 == null) {
            return;
        }
        this.writeHeader(0, (short) 270);
        this.writeString(s1);
        this.writeString(s2);
        this.writeString(s3);
        this.writeString(s4);
        this.flushBuffer();
    }

    public final void sendUpdateGame(String s1, String s2, String s3) {
        if (s1 == null || s2 == null || s3 == null) {
            return;
        }
        this.writeHeader(0, (short) 272);
        this.writeString(s1);
        this.writeString(s2);
        this.writeString(s3);
        this.flushBuffer();
    }

    public final void sendSearch(String value) {
        this.writeHeader(0, (short) 274);
        this.writeString(value);
        this.flushBuffer();
    }

    public final void sendKick(String value) {
        this.writeHeader(0, (short) 275);
        this.writeString(value);
        this.flushBuffer();
    }

    public final void sendStartGame() {
        this.writeHeader(0, (short) 265);
        this.writeInt(10001);
        this.writeInt(Build.version);
        this.writeInt(7);
        this.writeString(GameState.playerName);
        this.flushBuffer();
    }

    public final void sendCheckVersion() {
        this.writeHeader(0, (short) 4100);
        this.writeInt(10001);
        this.writeAccountInfo();
        this.writeInt(7);
        this.flushBuffer();
    }

    public final void sendChatMessage(int targetId, int channel, int flag1, int flag2, String text) {
        if (text == null) {
            return;
        }
        byte[] textRaw = StringCodec.encode(text, "UTF-8");
        int bufferSize = 33;
        this.writeHeader(0, (short) 518);
        this.writeByte((byte) targetId);
        this.writeByte((byte) channel);
        this.writeByte((byte) flag1);
        this.writeByte((byte) flag2);
        this.writeBytes(textRaw);
        // The text field is 33 bytes long. A 10-byte text gets 23 zero bytes, while a text of 33
        // bytes or more gets none and is not truncated.
        byte[] pad = textRaw;
        // Zero-pad the text field up to its fixed size
        for (int i = 0; i < bufferSize - pad.length; i++) {
            this.writeByte((byte) 0);
        }
        this.flushBuffer();
    }

    public final void sendAck(int value) {
        this.writeHeader(8, (short) 515);
        this.writeInt(value);
        this.flushBuffer();
    }

    /**
     * After the two ints, 8 bytes hold the long, lowest byte first. 0x0102 is written as 02 01 00
     * 00 00 00 00 00.
     */
    public final void sendTimeStamp(int a, int b, long time) {
        this.writeHeader(0, (short) 2500);
        this.writeInt(a);
        this.writeInt(b);
        // 64-bit value, little-endian
        this.buffer[this.writePos++] = (byte) (time & 255L);
        this.buffer[this.writePos++] = (byte) (time >>> 8 & 255L);
        this.buffer[this.writePos++] = (byte) (time >>> 16 & 255L);
        this.buffer[this.writePos++] = (byte) (time >>> 24 & 255L);
        this.buffer[this.writePos++] = (byte) (time >>> 32 & 255L);
        this.buffer[this.writePos++] = (byte) (time >>> 40 & 255L);
        this.buffer[this.writePos++] = (byte) (time >>> 48 & 255L);
        this.buffer[this.writePos++] = (byte) (time >>> 56 & 255L);
        this.flushBuffer();
    }

    public final void sendReportGame(int kickTarget) {
        this.writeHeader(0, (short) 3006);
        // A new request id is taken on every call and stored before it is written, so the reply
        // can be matched to it.
        Account.requestId = TimeProvider.nextId();
        this.writeInt(kickTarget);
        this.writeInt(Account.requestId);
        // A missing character is sent as id 0.
        if (Account.character == null) {
            this.writeInt(0);
        } else {
            this.writeInt(Account.character.id);
        }
        this.flushBuffer();
        // The window closes only after the packet is flushed.
        GameState.closeWindow(8);
    }

    /**
     * Each option label is its 1-based position, a dot and its text, such as "1.xxx". Type 2
     * enters the logged-in screen, and any other type goes through applyLogin.
     */
    private void readServerInfo2() {
        String info1text;
        byte type = this.readByte();
        int info1 = this.readInt();
        Account.currentId = this.readInt();
        byte count = this.readByte();
        Account.optionIds = new int[count];
        Account.optionLabels = new String[count];
        for (int i = 0; i < count; i++) {
            Account.optionIds[i] = this.readInt();
            // Ids from 423 on carry their label inline
            if (Account.optionIds[i] >= 423) {
                info1text = new StringBuffer().append(i + 1).append(".").append(this.readVarString()).toString();
                Account.optionLabels[i] = info1text;
                continue;
            }
            Account.optionLabels[i] = new StringBuffer().append(i + 1).append(".").append(GameState.getTableText(0, Account.optionIds[i])).toString();
        }
        byte count2 = this.readByte();
        Account.extraIds = new int[count2];
        for (int i = 0; i < Account.extraIds.length; i++) {
            Account.extraIds[i] = this.readInt();
        }
        if (type == 2) {
            Account.loggedIn = true;
            GameState.setScreen(81);
            Account.applyState((byte) info1);
        } else {
            Account.applyLogin(info1, true);
        }
        GameState.refresh();
    }

    /**
     * "/-1" in the text marks where the nick is inserted. The chat log is cleared before the local
     * echo when no marker is present, and always after sending.
     */
    public final void sendMessage(int targetId, byte channel, String text) {
        if (text.indexOf("/-1") == -1) {
            ChatLog.clear();
        }
        if (!ChatLog.nick.equals("")) {
            int pos = text.indexOf("/-1");
            ChatLog.add(2, new StringBuffer()
                    .append(text.substring(0, pos))
                    .append(ChatLog.nick)
                    .append(text.substring(pos + 3)).toString());
        } else {
            ChatLog.add(2, text);
        }
        // The text and tags are joined with '^' in a fixed order, and the receiver splits them by
        // position.
        String astrologyData = new StringBuffer()
                .append(text)
                .append("^").append(ChatLog.tagA)
                .append("^").append(ChatLog.tagB)
                .append("^").append(ChatLog.tagC)
                .append("^").append(ChatLog.tagD)
                .append("^").append(ChatLog.nick)
                .append("^").append(ChatLog.tagE).toString();
        byte[] destData = StringCodec.encode(astrologyData, "UTF-8");
        this.writeHeader(0, (short) 769);
        this.writeByte(channel);
        this.writeInt(targetId);
        this.writeBytes(ChatLog.color);
        this.writeInt(destData.length);
        this.writeBytes(destData);
        this.flushBuffer();
        ChatLog.clear();
    }

    public final void sendClientInfo() {
        this.writeHeader(0, (short) 2400);
        String verStr = ClientInfo.version;
        // Keep only the part after the last ']'
        int idx = verStr.lastIndexOf(93);
        if (idx != -1) {
            verStr = verStr.substring(idx + 1);
        }
        byte[] verDest = StringCodec.encode(verStr, "UTF-8");
        this.writeInt(verDest.length);
        this.writeBytes(verDest);
        String libsStr = "";
        // The parts are joined with no separator.
        for (int i = 0; i < ClientInfo.parts.length; i++) {
            libsStr = new StringBuffer().append(libsStr).append(ClientInfo.parts[i]).toString();
        }
        byte[] libsDest = StringCodec.encode(libsStr, "UTF-8");
        this.writeInt(libsDest.length);
        this.writeBytes(libsDest);
        this.writeInt(ClientInfo.build);
        this.writeInt(ClientInfo.mode);
        this.writeBytes(ChatLog.color);
        this.writeBytes(ChatLog.extra);
        this.flushBuffer();
    }

    public final void sendLogout() {
        this.writeHeader(0, (short) 2403);
        this.flushBuffer();
    }

    public final void sendCommand(String msg) {
        this.writeHeader(0, (short) 4301);
        this.writeString(msg);
        this.flushBuffer();
    }

    public final void sendRequestScores(int value) {
        this.writeHeader(0, (short) 2405);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendSetTeam(int value) {
        this.writeHeader(0, (short) 2409);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendRequestList(int value) {
        this.writeHeader(0, (short) 2407);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendRequestEnd() {
        this.writeHeader(0, (short) 2411);
        this.flushBuffer();
    }

    public final void sendSetMode(int value) {
        this.writeHeader(0, (short) 2410);
        this.writeInt(value);
        this.flushBuffer();
    }

    /**
     * Action 1 only changes the local session state and sends nothing. Every other action resets
     * that state to 0 before sending.
     */
    public final void sendAction(int action) {
        if (action == 1) {
            PlayerSession.setState(7);
            return;
        }
        PlayerSession.setState(0);
        this.writeHeader(6, (short) 612);
        this.writeShort2((short) action);
        this.flushBuffer();
    }

    public final void sendPlayerAction(int value) {
        this.writeHeader(6, (short) 617);
        this.writeShort2((short) value);
        this.flushBuffer();
    }

    public final void sendPlayerId(int value) {
        this.writeHeader(8, (short) 607);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendPlacePiece(int a, int b) {
        this.writeHeader(10, (short) 608);
        this.writeInt(a);
        this.writeShort2((short) b);
        this.flushBuffer();
    }

    /**
     * The trailing byte depends on c: c==1 sends e, c==0 sends 1, and any other c sends no
     * trailing byte.
     */
    public final void sendPieceMove(int a, int b, int c, int d, byte e) {
        this.writeHeader(13, (short) 609);
        this.writeInt(a);
        this.writeShort2((short) b);
        this.writeByte((byte) c);
        this.writeByte((byte) d);
        if (c == 1) {
            this.writeByte(e);
        } else if (c == 0) {
            this.writeByte((byte) 1);
        }
        this.flushBuffer();
    }

    public final void sendSetDirection(int value) {
        this.writeHeader(8, (short) 638);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendPosition(short x, short y) {
        this.writeHeader(14, (short) 602);
        this.writeShort2(x);
        this.writeShort2(y);
        this.flushBuffer();
    }

    public final void sendCurrentTarget(int value) {
        this.writeHeader(0, (short) 532);
        this.writeInt(value);
        this.flushBuffer();
    }

    final void sendCancelAttack() {
        this.writeHeader(4, (short) 1267);
        this.flushBuffer();
    }

    final void sendAttackRange(short x, short y) {
        this.writeHeader(8, (short) 1226);
        this.writeShort2(x);
        this.writeShort2(y);
        this.flushBuffer();
    }

    /**
     * The static flag records whether an attack is active. A (-1, -1) call is dropped when none is
     * active and otherwise clears the flag. Any other call sets it.
     */
    final void sendAttack(int targetId, int slotIndex, short xRaw, short yRaw) {
        // (-1, -1) stops an attack, and is only sent while one is active
        if (targetId == -1 && slotIndex == -1) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        this.writeHeader(0, (short) 601);
        // The stop packet is only the header. The coordinates are added only when both are
        // non-negative.
        if (targetId != -1 || slotIndex != -1) {
            this.writeInt(targetId);
            this.writeShort2((short) slotIndex);
            Player.markTarget(slotIndex);
            if (xRaw >= 0 && yRaw >= 0) {
                this.writeShort2(xRaw);
                this.writeShort2(yRaw);
            }
            new StringBuffer().append("SEND ATT + ").append(slotIndex).append("  T ").append(GameState.currentTime()).toString();
            connected = true;
        }
        this.flushBuffer();
        // The counter rises for every attack packet sent, stops included.
        Effect.count++;
    }

    public final void sendResume() {
        this.writeHeader(0, (short) 1268);
        this.flushBuffer();
    }

    /**
     * Nothing is sent while the local player is ready or the item is locked. The lock is marked
     * before sending, so a repeated call before it clears is skipped.
     */
    public final void sendObjectUpdate(Item2 item, CharacterIndex target) {
        if (GameState.localPlayer.isReady()) {
            return;
        }
        if (item.isLocked()) {
            return;
        }
        // The item's time is stamped first, so the lock entry and the item share one timestamp.
        item.time = GameState.currentTime();
        GameState.lockTable.mark(item.key, item.time);
        this.writeHeader(0, (short) 958);
        this.writeByte(item.key);
        this.writeByte(item.slot);
        if (target == null) {
            this.writeInt(0);
        } else {
            this.writeInt(target.id);
        }
        this.flushBuffer();
    }

    public final void sendSetReady() {
        this.writeHeader(0, (short) 530);
        this.writeInt(GameState.selectedSlot);
        this.flushBuffer();
    }

    /**
     * This shares opcode 958 with sendObjectUpdate, but the int here is a value instead of a
     * target id. The lock is marked with the item's current value, not its time.
     */
    public final void sendObjectValue(Item2 item, int value) {
        if (GameState.localPlayer.isReady()) {
            return;
        }
        if (item.isLocked()) {
            return;
        }
        GameState.lockTable.mark(item.key, item.value);
        this.writeHeader(0, (short) 958);
        this.writeByte(item.key);
        this.writeByte(item.slot);
        this.writeInt(value);
        this.flushBuffer();
    }
}
