import java.util.Vector;

public final class PacketHandler {
    public static int packetSeq = 0;
    private static int sequence = 0;
    public static Vector pendingQueue = new Vector();
    public long startTime = Game.currentTime();

    private byte[] dataBuffer = null;
    private int readPos = 0;
    private int bufferMark = 0;
    private int stringLength = 0;

    public static boolean connected;
    public Connection connection;

    public final void writeItemState(Item2 item, int extra) {
        // Nothing is sent while the chat box is active, and an empty item is skipped as well.
        if (!Game.chatBox.isActive()) {
            if (item.isEmpty()) return;

            // The timestamp is set only when a packet is actually written.
            item.lastUpdate = Game.currentTime();
            writeHeader(0, (short) 958);
            writeShortValue(item.itemId);
            writeShortValue(item.count);
            writeInt(extra);
            flushBuffer();
        }
    }

    public final void writeActionId(int id) {
        writeHeader(8, (short) 800);
        writeInt(id);
        flushBuffer();
    }

    public final void writeTargetId(int id) {
        writeHeader(8, (short) 805);
        writeInt(id);
        flushBuffer();
    }

    public final void writeLogout() {
        writeHeader(4, (short) 804);
        flushBuffer();
    }

    public final void writeClose() {
        writeHeader(4, (short) 815);
        flushBuffer();
    }

    public final void writeSlotByte(int slot, byte value) {
        writeHeader(9, (short) 809);
        writeInt(slot);
        writeByte(value);
        flushBuffer();
    }

    public final void writeRemoveId(int id) {
        writeHeader(8, (short) 813);
        writeInt(id);
        flushBuffer();
    }

    public final void writeSelectId(int id) {
        writeHeader(8, (short) 770);
        writeInt(id);
        flushBuffer();
    }

    public final void writeIdByte(int id, int value) {
        writeHeader(9, (short) 772);
        writeInt(id);
        writeByte((byte) value);
        flushBuffer();
    }

    public final void writeToggleId(int id) {
        writeHeader(8, (short) 773);
        writeInt(id);
        flushBuffer();
    }

    public final void writeUseId(int id) {
        writeHeader(8, (short) 775);
        writeInt(id);
        flushBuffer();
    }

    public final void writeIdValue(int value) {
        writeHeader(8, (short) 776);
        writeInt(value);
        flushBuffer();
    }

    public final void sendIdAndStrings(int id, String str1, String str2) {
        // Nothing is sent if either string is null.
        if (str1 == null || str2 == null) return;

        byte[] bytes1 = StringCodec.encode(str1, "UTF-8");
        byte[] bytes2 = StringCodec.encode(str2, "UTF-8");

        // The size covers the 4-byte id and two 4-byte length prefixes plus both UTF-8 payloads,
        // counted in bytes rather than chars.
        writeHeader(12 + bytes1.length + bytes2.length + 4, (short) 830);
        writeInt(id);
        writeInt(bytes1.length);
        writeBytes(bytes1);
        writeInt(bytes2.length);
        writeBytes(bytes2);
        flushBuffer();
    }

    public final void writeIdW(int id) {
        writeHeader(8, (short) 831);
        writeInt(id);
        flushBuffer();
    }

    public final void writeEquip(int id, int value) {
        writeHeader(9, (short) 850);
        writeInt(id);
        writeByte((byte) value);
        flushBuffer();
    }

    public final void writeMenuClose() {
        writeHeader(4, (short) 832);
        flushBuffer();
    }

    public final void writeNamedId(int id, String name) {
        byte[] bytes = StringCodec.encode(name, "UTF-8");
        // The size is counted from encoded bytes, so multi-byte characters are included correctly.
        writeHeader(8 + bytes.length + 4, (short) 834);
        writeInt(id);
        writeInt(bytes.length);
        writeBytes(bytes);
        flushBuffer();
    }

    public final void writeIdTriple(int id, int val2, int val3) {
        writeHeader(13, (short) 833);
        writeInt(id);
        writeInt(val2);
        writeByte((byte) val3);
        flushBuffer();
    }

    public final void writeDropItem(int id) {
        writeHeader(8, (short) 1053);
        writeInt(id);
        flushBuffer();
    }

    public final void writeThreeIds(int id1, int id2, int id3) {
        writeHeader(16, (short) 1054);
        writeInt(id1);
        writeInt(id2);
        writeInt(id3);
        flushBuffer();
    }

    public final void writeBankClose() {
        writeHeader(4, (short) 852);
        flushBuffer();
    }

    public final void writeBankRequest() {
        writeHeader(4, (short) 886);
        if (Game.localChar != null) {
            writeInt(Game.localChar.index);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void writeBankWithdraw() {
        writeHeader(4, (short) 887);
        if (Game.localChar != null) {
            writeInt(Game.localChar.index);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void writeEquipSlot(int slot, byte val1, byte val2) {
        writeHeader(13, (short) 880);
        if (Game.localChar != null) {
            writeByte((byte) 1);
            writeInt(Game.localChar.index);
        } else {
            writeByte((byte) 0);
            writeInt(ItemBox.slot);
        }
        writeShortValue((short) slot);
        writeByte(val2);
        writeByte(val1);
        writeByte((byte) ItemBox.mode);
        flushBuffer();
    }

    public final void writeSlotPair(int slot, byte v1, byte v2) {
        writeHeader(8, (short) 883);
        if (Game.localChar != null) {
            writeInt(Game.localChar.index);
        } else {
            writeInt(0);
        }
        writeShortValue(slot);
        writeByte(v2);
        writeByte(v1);
        flushBuffer();
    }

    public final void sendItemSelect(int index, int value, boolean flag1, boolean flag2) {
        ItemBox box;
        // When selection is allowed and boxes already exist, a non-null box at this position is
        // opened locally and nothing is sent.
        if (!flag1 && ItemBox.entries.size() > 0) {
            // The value is used as a position in the entries list, so it must be below the list
            // size when this branch runs.
            box = (ItemBox) ItemBox.entries.elementAt(value);
            if (box != null) {
                ItemBox.selectedIndex = value;
                Game.selectedBox = box;
                if (Game.activeBox != null) {
                    Game.activeBox = Game.selectedBox;
                    Game.activeBox.open();
                }
                return;
            }
        }
        // In mode 0 a box request is sent first, so it always comes before this selection on the
        // wire.
        if (ItemBox.mode == 0) writeBoxRequest();
        ItemBox.slot = index;

        writeHeader(0, (short) 952);
        if (Game.localChar != null) {
            writeByte((byte) 1);
            // When a local character exists, its index replaces the caller's index, both on the
            // wire and in ItemBox.slot.
            ItemBox.slot = Game.localChar.index;
        } else {
            ItemBox.slot = index;
            writeByte((byte) 0);
        }
        writeInt(ItemBox.slot);
        // Bit 0 carries flag1 and bit 1 carries flag2, so both set gives 3.
        writeByte((byte) ((flag1 ? 1 : 0) | (flag2 ? 2 : 0) & 0xff));
        writeInt(value);
        flushBuffer();
        Game.setState(3);
    }

    public final void sendItemSelectDefault(int index, int value, boolean flag) {
        // The caller's index is passed through; the value is always 0 and the flags are always
        // true and false.
        sendItemSelect(index, 0, true, false);
    }

    public final void writeFlagId(int id, boolean flag) {
        writeHeader(9, (short) 526);
        writeInt(id);
        if (flag) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
        }
        flushBuffer();
    }

    public final void writeValueByte(int value, byte flag) {
        writeHeader(9, (short) 960);
        writeShortValue(value);
        writeByte(flag);
        flushBuffer();
    }

    public final void writeValueByteB(int value, byte flag) {
        writeHeader(9, (short) 965);
        writeShortValue(value);
        writeByte(flag);
        flushBuffer();
    }

    public final void writeValuePair(int value, byte v1, byte v2) {
        writeHeader(8, (short) 956);
        writeShortValue(value);
        writeByte(v1);
        writeByte(v2);
        flushBuffer();
    }

    public final void writeItemFlag(Item2 item, boolean flag, byte value) {
        writeHeader(0, (short) 984);
        if (Game.localChar != null) {
            writeInt(Game.localChar.index);
        } else {
            writeInt(0);
        }
        if (flag) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
            writeByte(value);
            writeShortValue(item.itemId);
            writeShortValue(item.count);
        }
        flushBuffer();
    }

    public final void writeItemFlagAlt(Item2 item, boolean flag, byte value) {
        writeHeader(0, (short) 962);
        if (Game.localChar != null) {
            writeInt(Game.localChar.index);
        } else {
            writeInt(0);
        }
        if (flag) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
            writeByte(value);
            writeShortValue(item.itemId);
            writeShortValue(item.count);
        }
        flushBuffer();
    }

    public final void writeAnimation(int id1, int id2) {
        writeHeader(12, (short) 900);
        writeInt(id1);
        writeInt(id2);
        flushBuffer();
    }

    public final void writeTriple(int id1, int id2, int id3) {
        writeHeader(16, (short) 902);
        writeInt(id1);
        writeInt(id2);
        writeInt(id3);
        flushBuffer();
    }

    public final void writeEatFood(int id) {
        writeHeader(8, (short) 906);
        writeInt(id);
        flushBuffer();
    }

    public final void writeDrinkPotion(int id) {
        writeHeader(8, (short) 911);
        writeInt(id);
        flushBuffer();
    }

    public final void writeItemDrop(int id, ItemBox box) {
        // The box is reset and the inventory refreshed before the buffer is flushed, so local
        // state changes even if the send then fails.
        box.reset();
        writeHeader(0, (short) 904);
        writeInt(id);
        Game.inventory.refresh();
        flushBuffer();
    }

    public final void writeBoxRequest() {
        writeHeader(4, (short) 932);
        flushBuffer();
    }

    public final void writeSmithAction(int id) {
        writeHeader(8, (short) 978);
        writeInt(id);
        flushBuffer();
    }

    public final void writeByteTriple(byte val1, int val2, int val3) {
        writeHeader(0, (short) 1952);
        writeByte(val1);
        writeByte((byte) val2);
        writeByte((byte) val3);
        flushBuffer();
    }

    public final void writeBytePair(byte val1, int val2, int val3) {
        writeHeader(0, (short) 844);
        writeByte(val1);
        writeInt(val2);
        writeByte((byte) 6);
        flushBuffer();
    }

    public final void writeCraftAction(int id) {
        writeHeader(8, (short) 846);
        writeInt(id);
        flushBuffer();
    }

    public final void writeSkillReset() {
        writeHeader(4, (short) 967);
        if (Game.localChar != null) {
            writeInt(Game.localChar.index);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void writeByteQuad(byte val1, int val2, byte val3, int val4) {
        writeHeader(12, (short) 968);
        if (Game.localChar != null) {
            writeInt(Game.localChar.index);
        } else {
            writeInt(0);
        }
        writeByte(val1);
        writeShortValue(val2);
        writeByte(val3);
        writeInt(val4);
        flushBuffer();
    }

    public final void writeByteId(byte val1, int val2) {
        writeHeader(9, (short) 969);
        if (Game.localChar != null) {
            writeInt(Game.localChar.index);
        } else {
            writeInt(0);
        }
        writeByte(val1);
        writeInt(val2);
        flushBuffer();
    }

    public final void sendNamedAction(byte index, String name, byte type, byte flag, int id, byte v1, byte v2, byte v3, byte v4, byte v5, int button) {
        byte type2 = flag;
        // Button codes 116, 117 and 118 replace the caller's flag with kinds 1, 2 and 3; any other
        // button keeps the flag.
        if (button == 116) {
            type2 = 1;
        } else if (button == 117) {
            type2 = 2;
        } else if (button == 118) {
            type2 = 3;
        }
        ObjectList.kind = type2;

        // The declared size counts the name by its char count plus the fixed fields that follow
        // it.
        writeHeader(name.length() + 1 + 1 + 1 + 2 + 1 + 4, (short) 2900);
        writeByte((byte) 8);
        writeByte(index);
        writeString(name);
        writeByte(type);
        writeByte(type2);
        // The id is sent one higher than the value passed in; e.g. passing 4 puts 5 on the wire.
        id++;
        writeShort2((short) id);
        writeByte((byte) 5);
        writeByte(v2);
        writeByte(v3);
        writeByte(v4);
        writeByte(v5);
        flushBuffer();
    }

    public final void writeIdsFour(byte val1, int val2, int id, int val3, int val4) {
        writeHeader(14, (short) 2901);
        writeByte(val1);
        writeByte((byte) val2);
        writeByte((byte) val4);
        writeInt(id);
        writeInt(val3);
        flushBuffer();
    }

    public final void writeTriad(int val1, int val2, int val3) {
        writeHeader(0, (short) 2906);
        writeInt(val1);
        writeByte((byte) val3);
        writeInt(val2);
        flushBuffer();
    }

    public final void writeTriadAlt(int val1, int val2, int val3) {
        writeHeader(4, (short) 2905);
        writeInt(val1);
        writeByte((byte) val3);
        writeInt(val2);
        flushBuffer();
    }

    public final void writeIdOnly(int id) {
        writeHeader(4, (short) 2902);
        writeInt(id);
        flushBuffer();
    }

    public final void writeTradeOffer(int id) {
        writeHeader(4, (short) 2909);
        writeInt(id);
        flushBuffer();
    }

    public final void writeItemCount(int index, byte count) {
        // The index is sent one higher than given, e.g. 0 goes out as 1.
        index++;
        writeHeader(0, (short) 2907);
        writeByte((byte) 10);
        writeShort2((short) index);
        writeByte((byte) 5);
        flushBuffer();
    }

    public final void writeItemCountAlt(int index, byte count) {
        // The same +1 shift as writeItemCount applies here.
        index++;
        writeHeader(0, (short) 2908);
        writeByte((byte) 11);
        writeShort2((short) index);
        writeByte((byte) 5);
        flushBuffer();
    }

    public final void writeAnimationFull(int mode, int id1, int id2) {
        int arg3 = 1;
        int arg5 = id1;
        int arg2 = mode;
        writeHeader(16, (short) 1008);
        writeInt(arg2);
        writeInt(arg5);
        writeInt(id2);
        writeInt(arg3);
        flushBuffer();
    }

    public final void writeGrid(int[][] grid) {
        // The size assumes a rectangular grid sized by its first row, four bytes per cell; an
        // empty outer array fails at grid[0].
        writeHeader((grid.length * grid[0].length << 2) + 4, (short) 1223);
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                writeInt(grid[x][y]);
            }
        }
        flushBuffer();
    }

    public final void writeObjectUse(int id1, int id2) {
        writeHeader(12, (short) 1266);
        writeInt(id1);
        writeInt(id2);
        flushBuffer();
    }

    public final void writeUseOn(int itemId, int count) {
        writeHeader(12, (short) 1270);
        writeInt(itemId);
        writeInt(0);
        flushBuffer();
    }

    public final void writeClanKick(int playerId) {
        writeHeader(8, (short) 1271);
        writeInt(playerId);
        flushBuffer();
    }

    public final void writeUnused1265() {
        writeHeader(0, (short) 1265);
        flushBuffer();
    }

    public final void writeClanInvite(int playerId) {
        // The selection is cleared before the invite is written, and state is refreshed only after
        // the flush.
        ItemBox.selection = null;
        writeHeader(0, (short) 2201);
        writeInt(playerId);
        writeByte((byte) 0);
        flushBuffer();
        Game.refreshState();
    }

    public final void writeSpellUse(int id) {
        writeHeader(10, (short) 2510);
        writeInt(id);
        writeShort2((short) Game.selectedSlot);
        flushBuffer();
    }

    public final void writeShort(short value) {
        writeHeader(10, (short) 2511);
        writeInt(Game.selectedItem);
        writeShort2(value);
        flushBuffer();
    }

    public final void writeIds(int id1, int[] ids) {
        writeHeader(0, (short) 2201);
        writeInt(id1);
        writeByte((byte) ids.length);
        for (int i = 0; i < ids.length; i++) {
            writeInt(ids[i]);
        }
        flushBuffer();
    }

    public final void writeTrack(int id2) {
        int[] ids = new int[]{Game.trackValue, id2};
        writeIds(Game.trackId, ids);
    }

    public final void writeDialogue(int index) {
        writeDialogueFlag(index, true, (byte) 1);
    }

    public final void writeDialogueFlag(int index, boolean flag, byte value) {
        if (flag) {
            writeHeader(0, (short) 1073);
        } else {
            writeHeader(0, (short) 1070);
        }
        writeByte((byte) index);
        // The sound plays before the flush, so it is heard even if the send does not go through.
        Game.soundPlayer.play(value);
        flushBuffer();
    }

    public final void writeObjectUseTriple(int id, int val1, int val2) {
        writeHeader(0, (short) 1074);
        writeByte((byte) val2);
        writeInt(id);
        writeByte((byte) val1);
        flushBuffer();
    }

    public final void writeZero1076() {
        writeHeader(0, (short) 1076);
        writeInt(0);
        flushBuffer();
    }

    public final void writeByteInt(byte val1, int id) {
        writeHeader(0, (short) 1077);
        writeByte(val1);
        writeInt(id);
        flushBuffer();
    }

    public final void writeEquipFull(int val1, int val2, int val3, int val4, byte val5, int id) {
        writeHeader(0, (short) 1078);
        writeShort2((short) val1);
        writeByte((byte) val2);
        writeByte((byte) val4);
        writeByte((byte) val3);
        writeByte(val5);
        writeInt(id);
        flushBuffer();
    }

    public final void writeEquipPartial(int val1, int val2, int val3, byte val4, int id) {
        writeHeader(0, (short) 1079);
        writeByte((byte) val1);
        writeByte((byte) val3);
        writeByte((byte) val2);
        writeByte(val4);
        writeInt(id);
        flushBuffer();
    }

    public final void writeByteIntPair(int id, byte val1, int val2) {
        writeHeader(0, (short) 1075);
        writeByte((byte) val2);
        writeInt(id);
        writeByte(val1);
        flushBuffer();
    }

    public final void writeByteOnly(byte value) {
        writeHeader(0, (short) 3010);
        writeByte(value);
        flushBuffer();
    }

    public final void writeAction(int index, int type, byte flag, short dir) {
        writeActionFull(index, type, flag, dir, true, false, 0, 0, 0);
    }

    public final void writeRunToggle(int type) {
        // This sends only once for each time pending is set, because the flag is cleared before
        // the write.
        if (ItemBox.pending) {
            ItemBox.pending = false;
            writeActionFull(type, 0, (byte) 0, (short) 0, false, false, 0, 0, 0);
        }
    }

    public final void writeActionFull(int index, int value, byte flag, short dir, boolean flag2, boolean flag3, int v1, int v2, int v3) {
        writeHeader(0, (short) 1080);
        writeByte((byte) index);
        writeInt(value);
        writeByte(flag);
        writeByte((byte) dir);
        writeByte((byte) (flag2 ? 1 : 0));
        // A flag2 of 1 ends the packet at that byte; otherwise flag3 decides whether three more
        // bytes follow.
        if (!flag2) {
            writeByte((byte) (flag3 ? 1 : 0));
            if (flag3) {
                // The three optional values go out in the order v3, v1, v2.
                writeByte((byte) v3);
                writeByte((byte) v1);
                writeByte((byte) v2);
            }
        }
        flushBuffer();
    }

    public final void writeFocusLost() {
        writeHeader(0, (short) 2287);
        flushBuffer();
    }

    public final void writeFocusGained() {
        writeHeader(0, (short) 1087);
        flushBuffer();
    }

    public final void writeTwoBytes(int val1, int val2) {
        writeHeader(0, (short) 1088);
        writeByte((byte) val1);
        writeByte((byte) val2);
        flushBuffer();
    }

    public final void writeReportStart() {
        writeHeader(0, (short) 2350);
        flushBuffer();
    }

    public final void writeReportEnd() {
        writeHeader(0, (short) 2351);
        if (Game.localChar != null) {
            writeInt(Game.localChar.index);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    private static int pendingCount;

    public final void writeCurrentLevel(CharacterIndex cell) {
        int i = (cell == null) ? 0 : cell.index;
        // Repeated calls with the same index, or null twice in a row since null maps to 0, send
        // nothing. The remembered index is shared across all handler instances.
        if (pendingCount == i) return;
        // The index is recorded before the send check, so a cell that fails the check is still
        // remembered and will not be tried again until a different index comes in.
        pendingCount = i;

        // A null cell always sends index 0; a non-null cell sends only if it is valid, locked or
        // empty.
        if (cell == null || cell.isValid() || cell.isLocked() || cell.isEmpty()) {
            writeHeader(8, (short) 2115);
            writeInt(i);
            flushBuffer();
        }
    }

    public final void writeShopInfo(int id) {
        writeHeader(8, (short) 1280);
        writeInt(id);
        flushBuffer();
    }

    public final void writeShopBuy(int id) {
        writeHeader(8, (short) 1282);
        writeInt(id);
        flushBuffer();
    }

    public final void writeShopSell(int id) {
        writeHeader(0, (short) 1285);
        writeInt(id);
        flushBuffer();
    }

    public final void writeTradeStart() {
        writeHeader(4, (short) 1286);
        flushBuffer();
    }

    public final void writeTradeEnd() {
        writeHeader(4, (short) 1287);
        flushBuffer();
    }

    public final void writeDuelStart() {
        writeHeader(4, (short) 1295);
        flushBuffer();
    }

    public final void writeFive(int id1, int id2, int id3, int id4, int id5) {
        writeHeader(0, (short) 2504);
        writeInt(id1);
        writeInt(id2);
        writeInt(id3);
        writeInt(id4);
        writeInt(id5);
        flushBuffer();
    }

    public final void writeBankSwap(int arg1, int arg2) {
        // Only kind 5 adds the current skill slot as a trailing short.
        if (arg1 != 5) {
            writeHeader(0, (short) 2505);
            writeInt(arg1);
            writeInt(arg2);
            flushBuffer();
        } else {
            writeHeader(0, (short) 2505);
            writeInt(arg1);
            writeInt(arg2);
            writeShort2(SkillSlot.current);
            flushBuffer();
        }
    }

    public final void writeFriendRemove(int arg) {
        writeHeader(0, (short) 2709);
        writeShort2((short) arg);
        flushBuffer();
    }

    public final void writeDuelEnd() {
        writeHeader(0, (short) 2708);
        flushBuffer();
    }

    public final void writeIgnoreAdd(int arg) {
        writeHeader(0, (short) 1230);
        writeInt(arg);
        flushBuffer();
    }

    public final void writeSpellTarget(int arg1, short arg2) {
        writeHeader(10, (short) 1422);
        writeInt(arg1);
        writeShort2((short) -1);
        flushBuffer();
    }

    public final void writeShortIdByte(short s, int id, byte b) {
        writeHeader(11, (short) 1426);
        writeShort2(s);
        writeInt(id);
        writeByte(b);
        flushBuffer();
    }

    public final void writeShortIdByteAlt(short s, int id, byte b) {
        writeHeader(11, (short) 1428);
        writeShort2(s);
        writeInt(id);
        writeByte(b);
        flushBuffer();
    }

    public final void writeIdString(int ID, String str2) {
        byte[] bytes = StringCodec.encode(str2, "UTF-8");
        int i = bytes.length;
        // The 12 covers the 4-byte id, the 4-byte length prefix and the header allowance used by
        // the other fixed-size packets.
        writeHeader(i + 12, (short) 1442);
        writeInt(ID);
        writeInt(i);
        writeBytes(bytes);
        flushBuffer();
    }

    public final void writeByteIdByte(byte arg1, int arg2, byte arg3) {
        writeHeader(0, (short) 1452);
        writeByte(arg1);
        writeInt(arg2);
        writeByte(arg3);
        flushBuffer();
    }

    public final void writeFiveArgs(int arg1, byte arg2, short arg3, int arg4, byte arg5) {
        writeHeader(0, (short) 1454);
        writeInt(arg1);
        writeByte(arg2);
        writeShort2(arg3);
        writeInt(arg4);
        writeByte(arg5);
        flushBuffer();
    }

    private void readRemovePlayers() {
        byte status = readByte();
        if (status == 1) {
            byte count = readByte();
            // The whole list is rebuilt from the message, so entries from an earlier message never
            // survive a status of 1.
            SkillSlot.list.removeAllElements();
            // Stays -1 when no entry in this message carries the default marker.
            SkillSlot.defaultIndex = -1;
            for (int i = 0; i < count; i++) {
                SkillSlot slot = new SkillSlot();
                slot.id = readShort();
                int flags = readVarByte();
                readVarByte();
                slot.count = flags;
                // the high bit marks the default entry
                if ((flags >> 7 & 1) > 0) {
                    SkillSlot.defaultIndex = i;
                    // Clears the high bit so the count keeps only the low seven bits, e.g. a flags
                    // value of 0x85 marks this entry as the default and leaves a count of 5.
                    slot.count = flags - '\u0080';
                }
                slot.kind = readByte();
                slot.label = readStringFixed(0, readByte());
                slot.minLevel = readByte();
                slot.maxLevel = readByte();
                slot.extra = readVarString();
                slot.init(slot.id, 0);
                slot.setIndex(0);
                SkillSlot.list.addElement(slot);
            }
            Game.openWindow(48);
            Game.updateCount(SkillSlot.list.size(), 5);
            SkillSlot.cursor = 0;
            SkillSlot.current = 0;
        }
    }

    private void readPlayerSync() {
        byte status = readByte();
        if (status == 1) {
            boolean flag = readByte() == 1;
            // The box is created on first use and updated on later syncs, so its contents build up
            // through add calls rather than a fresh instance each time.
            if (Game.itemBox == null) {
                Game.itemBox = new ItemBox(3, 14, 2);
                Game.itemBox.init();
            } else {
                Game.itemBox.update();
            }

            short id = readShort();
            byte ad2 = readByte();
            byte ad3 = readByte();
            byte ad4 = readByte();
            SkillSlot.flags = readByte();
            byte numSlots = readByte();

            for (int i = 0; i < numSlots; i++) {
                // Each item is decoded by a separate reader over the shared buffer, so readPos
                // must move forward by exactly the bytes that reader used, or every later field is
                // read from the wrong offset.
                ByteReader itemReader = new ByteReader(dataBuffer, readPos);
                Item2 item = Item2.read(itemReader);
                readPos += itemReader.length();
                Game.itemBox.add(item, item.count);
            }

            // This reader starts after the last item; readPos is not advanced past what
            // SkillSlot.read consumes, so nothing may be read from this handler's buffer after it.
            ByteReader reader = new ByteReader(dataBuffer, readPos);
            SkillSlot.read(reader);
            Game.refreshItems();
            Game.resetView();
            if (flag) {
                Game.openWindow(48);
            }
            Game.setPanel(7, true);
            // The three attribute bytes are always read, even when there is no target to hold
            // them, so the stream stays aligned.
            if (ItemBox.target != null) {
                ItemBox.target.stance = ad2;
                ItemBox.target.mood = ad3;
                ItemBox.target.rank = ad4;
            }
            SkillSlot.current = (short) id;
            Game.state = 3;
        }
        // Runs for every status, including failure, so the pending update is always finished once
        // this message is handled.
        Game.finishUpdate();
    }

    private void readNpcSync() {
        byte status = readByte();
        if (status == 1) {
            if (Game.itemBox == null) {
                Game.itemBox = new ItemBox(3, 14, 2);
                Game.itemBox.init();
            } else {
                Game.itemBox.update();
            }

            short id = readShort();
            SkillSlot.target = readStringFixed(0, readByte());
            SkillSlot.level = readShort();
            byte ad2 = readByte();
            byte ad3 = readByte();
            byte ad4 = readByte();
            SkillSlot.flags = readByte();
            byte numSlots = readByte();

            for (int i = 0; i < numSlots; i++) {
                ByteReader itemReader = new ByteReader(dataBuffer, readPos);
                Item2 item = Item2.read(itemReader);
                readPos += itemReader.length();
                Game.itemBox.add(item, item.count);
            }

            Game.refreshItems();
            Game.resetView();
            Game.openWindow(48);
            Game.setPanel(8, true);
            // As in the player sync, the bytes are always read and applied only when a target
            // exists.
            if (ItemBox.target != null) {
                ItemBox.target.stance = ad2;
                ItemBox.target.mood = ad3;
                ItemBox.target.rank = ad4;
            }
            SkillSlot.current = (short) id;
            ItemBox.refresh();
            Game.state = 3;
        }
        // Runs whatever the status byte is, so a failed sync still ends the pending update.
        Game.finishUpdate();
    }

    private void readChatMessage() {
        byte status = readByte();
        if (status == 1) {
            Game.showMessage(Game.text(1099), true);
            short id = readShort();
            SkillSlot.defaultIndex = readByte();
            String msg = readStringFixed(0, readByte());
            byte ad2 = readByte();
            byte ad3 = readByte();
            byte ad4 = readByte();
            byte ad5 = readByte();
            Game.chatBox.addMessage(id, msg, ad2, ad3, ad4, ad5);
        }
        // Runs for every status, so a rejected message still ends the pending update.
        Game.finishUpdate();
    }

    private void readChatEnd() {
        byte status = readByte();
        if (status == 1) {
            Game.showMessage(Game.text(1100), true);
            // The chat box is checked for null here, unlike in readChatMessage, which calls it
            // directly.
            if (Game.chatBox != null) {
                Game.chatBox.clear();
            }
            SkillSlot.defaultIndex = -1;
        }
        // Runs for every status, so the pending update ends even when nothing is cleared.
        Game.finishUpdate();
    }

    private void readSkillUpdate() {
        byte status = readByte();
        if (status == 1) {
            int uid = readInt();
            short id = readShort();
            String info = readStringFixed(0, readByte());
            byte ad2 = readByte();
            byte ad3 = readByte();
            byte ad4 = readByte();
            byte ad5 = readByte();
            // An update for a uid that has no Player is read in full and then dropped, which keeps
            // the stream aligned.
            Player player = CharacterIndex.find(uid);
            if (player != null) {
                player.applyUpdate(id, info, ad2, ad3, ad4, ad5);
            }
        }
    }
}
