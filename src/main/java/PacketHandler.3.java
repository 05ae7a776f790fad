import java.util.Vector;

public final class PacketHandler {
  private boolean closed;
  public Connection connection;
  public static boolean connected;
  private byte[] buffer;
  private byte[] dataBuffer = null;
  private int readPos = 0;
  private int bufferMark = 0;
  private short command = 0;
  private int stringLength = 0;
  private byte resultCode;
  private short writePos = 0;
  public static int packetSeq = 0;
  private static int pendingCount;
  public static Vector pendingQueue = new Vector();
  private static int sequence = 0;
  public long startTime = GameState.currentTime();

  /**
   * Dispatches one decoded packet by its command id and reads its body from dataBuffer starting at
   * readPos. Returns false only for ids with no case, so the caller can tell an unknown command
   * from one that was handled or deliberately ignored.
   */
  private boolean processPacket() {
    boolean handled = true;

    // Every case must read exactly the fields the sender wrote, in the same order, because each
    // read advances readPos. A case that reads too few or too many fields leaves readPos in the
    // wrong place for anything read afterwards.
    switch (command) {
      case 5:
        resultCode = readByte();
        break;
      case 265: {
        byte code;
        code = readByte();
        String result = readString();
        // Both strings are read before any branch runs, so the body is fully consumed whatever the
        // code turns out to be.
        Constants.serverText = readString();

        if (code == 10 || code == 19) {
          GameState.openDialog(28, GameState.getText(873), result, 0);
        } else if (code == 21) {
          GameState.openDialog(28, GameState.getText(873), result, 39);
        } else if (GameState.alertsEnabled) {
          GameState.showAlert(GameState.getText(874));
        }

        // Runs for every code, after whichever dialog or alert was chosen.
        GameState.closeWindows();
        break;
      }
      case 620:
        readPacket620();
        break;
      case 641:
        GameState.showMessage(GameState.getText(901), true);
        GameState.state = 3;
        break;
      case 642:
        readObjectFlag();
        break;
      case 647:
        // Java evaluates arguments left to right, so the int is read before the byte, matching
        // their order in the body.
        handleTimerUpdate(readInt(), readByte());
        break;
      case 648:
        readIntArray();
        break;
      case 649: {
        long value = readUnsignedInt();
        String text = readString();
        GameState.applyNamedValue(text, value);
        break;
      }
      case 650:
        applyStatChanges();
        break;
      case 651:
        GameState.localPlayerQueue.refreshState(true);
        break;
      case 652:
        readObjectList();
        break;
      case 654:
        readBoolJ();
        break;
      case 655:
        readBoolI();
        break;
      case 656:
        readFriendList();
        break;
      case 700:
        setPlayerNames();
        break;
      case 701:
        setUnitName();
        break;
      case 771:
        handleConfirmPrompt();
        break;
      case 777: {
        GameState.closeWindows();
        byte kind = readByte();
        // The length int is read first and passed as the fixed length, so the name has no separate
        // terminator or prefix of its own.
        String name = readStringFixed(0, readInt());
        if (kind == 1) {
          GameState.showMessage(new StringBuffer().append(name).append(GameState.getTextAt(0, 89)).toString(), true);
        } else if (kind == 2) {
          GameState.showMessage(new StringBuffer().append(GameState.getText(991)).append(name).toString(), true);
        } else if (kind == 5) {
          GameState.showMessage(new StringBuffer().append(name).append(GameState.getText(992)).toString(), true);
        } else if (kind == 6) {
          GameState.showMessage(GameState.getText(993), true);
        }
        break;
      }
      case 778:
        handleResultCode();
        break;
      case 835:
        ItemNames.notice = readStringFixed(0, readInt());
        GameState.state = 1;
        break;
      case 838: {
        byte code;
        switch (code = readByte()) {
          case 1: // '\001'
            GameState.showMessage(GameState.getText(982), true);
            break;
          case 2: // '\002'
            GameState.showMessage(GameState.getText(882), true);
            break;
          case 3: // '\003'
            GameState.showMessage(GameState.getText(983), true);
            break;
          case 4: // '\004'
            GameState.showMessage(GameState.getText(984), true);
            break;
          case 5: // '\005'
            GameState.showMessage(GameState.getText(985), true);
            break;
          case 6: // '\006'
            GameState.showMessage(GameState.getText(906), true);
            break;
          case 7: // '\007'
            GameState.showMessage(GameState.getText(986), true);
            break;
          case 8: // '\b'
            GameState.showMessage(GameState.getText(987), true);
            break;
          case 9: // '\t'
            GameState.showMessage(GameState.getText(988), true);
            break;
          case 10: // '\n'
            GameState.showMessage(GameState.getText(989), true);
            break;
          case 11: // '\013'
            GameState.showMessage(GameState.getText(990), true);
            break;
        }
        break;
      }
      case 839: {
        int groupId = readInt();
        readInt();
        readInt();
        // readLength rejects negative sizes and sizes larger than the bytes left before
        // bufferMark, so a bad length throws IllegalStateException instead of allocating a huge
        // array or reading past the packet.
        byte[] first = new byte[readLength()];
        readBytesInto(first, 0, first.length);
        int extraLength;
        // Each block is followed by an optional extra block. A zero length means nothing follows
        // and no array is allocated. The extra bytes are read only to move readPos past them.
        if ((extraLength = readLength()) != 0) {
          byte[] firstExtra = new byte[extraLength];
          readBytesInto(firstExtra, 0, firstExtra.length);
        }
        byte[] second = new byte[readLength()];
        readBytesInto(second, 0, second.length);
        if ((extraLength = readLength()) != 0) {
          byte[] secondExtra = new byte[extraLength];
          readBytesInto(secondExtra, 0, secondExtra.length);
        }
        // Of this body only the group id is kept. The two ints and all four byte blocks are read
        // and dropped.
        GameState.localPlayerQueue.groupId = groupId;
        break;
      }
      case 842: {
        byte action = readByte();
        int memberId = readInt();
        String memberName = readString();
        // One varbyte packs two values: the low 7 bits are the level and the top bit is the sex.
        // For example, 0x85 (133) gives level 5 and sex 1.
        int levelBits = readVarByte();
        int level = levelBits & 0x7f;
        int sex = levelBits >> 7;
        byte job = readByte();
        int memberValue = readInt();
        byte race = readByte();
        int power = readInt();
        byte status = readByte();
        // All member fields are read before switching on the action, so every action consumes the
        // same layout even though actions 2 and 3 use only a few of the fields.
        switch (action) {
          case 1: // '\001'
            Player player;
            // A member already in the list is overwritten in place and a notice is shown, so the
            // list never holds two entries with the same id.
            if ((player = CharacterIndex.findById(GameState.players, memberId)) == null) {
              player = new Player();
              GameState.players.addElement(player);
            } else {
              GameState.showMessage(GameState.getText(980));
            }
            player.id = memberId;
            player.race = race;
            player.job = job;
            player.status = status;
            player.level = (byte) level;
            player.sex = (byte) sex;
            // When the added member is the local player, the local player's race is kept in sync
            // as well.
            if (player.id == GameState.localPlayerQueue.id) {
              GameState.localPlayerQueue.race = race;
            }
            player.name = memberName;
            player.power = power;
            player.setDisplayMode(4);
            Player.registerMember(memberId, memberValue, race);
            GameState.showMessage(new StringBuffer().append(player.name).append(GameState.getText(981)).toString(), true);
            break;
          case 2: // '\002'
            Player.removeMember(memberId);
            GameState.state = 3;
            break;
          case 3: // '\003'
            Player.setMemberRace(memberId, race);
            break;
        }
        break;
      }
      case 845:
        readStringTable();
        break;
      case 848:
        GameState.showMessage(GameState.getText(887), true);
        break;
      case 849: {
        int heroId = readInt();
        String heroName = readString();
        if (GameState.isBusy()) {
          // While the client is busy the hero select is sent straight away without asking.
          // Otherwise the id is stored in packetSeq only if showConfirm returns true, and the
          // prompt times out after 30000 ms.
          sendHeroSelect(heroId);
          break;
        }
        if (GameState.showConfirm(6, GameState.getUiText(162), StringCodec.format(GameState.getText(979), heroName), 2,
            30000L)) {
          packetSeq = heroId;
        }
        break;
      }
      case 853:
        GameState.localPlayerQueue.groupId = 0;
        GameState.localPlayerQueue.race = 0;
        GameState.showMessage(GameState.getText(906), true);
        Player.clearMembers();
        GameState.state = 3;
        break;
      case 854: {
        int playerId = readInt();
        byte status = readByte();
        // The length is kept in the stringLength field rather than a local; it is then passed as
        // the fixed string length.
        stringLength = readInt();
        String name = readStringFixed(0, stringLength);
        // Every player whose id matches is updated, not just the first one, and an unknown id
        // changes nothing.
        for (int index = 0; index < GameState.players.size(); index++) {
          if (((Player) GameState.players.elementAt(index)).id == playerId) {
            ((Player) GameState.players.elementAt(index)).status = status;
            ((Player) GameState.players.elementAt(index)).name = name;
          }
        }

        break;
      }
      case 855: {
        byte count;
        // The count is a signed byte. A value above 127 becomes negative, and new int[count] would
        // then throw NegativeArraySizeException.
        StringTable.ids = new int[count = readByte()];
        StringTable.texts = new String[count];

        for (int index = 0; index < count; index++) {
          short id = readShortValue();
          String text = readString();
          StringTable.ids[index] = id;
          StringTable.texts[index] = text;
        }

        // The new StringTable is built only after StringTable.ids and StringTable.texts are
        // filled, so init sees the complete arrays.
        GameState.stringTables = new StringTable(2);
        StringTable.init();
        GameState.openScreen(83);
        GameState.closeWindows();
        break;
      }
      case 882: {
        ItemBox.closeAll();
        byte code;
        switch (code = readByte()) {
          case 1: // '\001'
            GameState.showMessage(GameState.getText(972), true);
            break;
          case 2: // '\002'
            GameState.showMessage(GameState.getText(973));
            break;
          case 3: // '\003'
            GameState.showMessage(GameState.getText(898), true);
            break;
          case 4: // '\004'
            GameState.showMessage(GameState.getText(974));
            break;
          case 5: // '\005'
            GameState.showMessage(GameState.getText(975));
            break;
          case 6: // '\006'
            GameState.showMessage(GameState.getText(976));
            break;
          case 7: // '\007'
            GameState.showMessage(GameState.getText(977));
            break;
          case 8: // '\b'
            GameState.showMessage(GameState.getText(247));
            break;
          case 9: // '\t'
            GameState.showMessage(GameState.getText(978));
            GameState.closeWindows();
            break;
        }
        break;
      }
      case 884:
        readInt();
        break;
      case 901:
        handleChatRequest();
        break;
      case 905:
        readItemList();
        break;
      case 908:
        handleGroupResult();
        break;
      case 909:
        GameState.showMessage(GameState.getText(882), true);
        break;
      case 910:
        handleSessionStart();
        break;
      case 912:
        GameState.closeWindows();
        ItemBox.closeAll();
        ItemBox.refresh(true);
        GameState.refreshUi();
        GameState.showMessage(GameState.getText(883), true);
        break;
      case 913:
        GameState.showMessage(GameState.getText(877), true);
        break;
      case 914:
        GameState.showMessage(GameState.getText(878), true);
        break;
      case 915:
        GameState.showMessage(new StringBuffer().append(GameState.getText(879)).append(GameState.getUiText(264))
            .toString(), true);
        break;
      case 916:
        GameState.showMessage(GameState.getText(880), true);
        break;
      case 917:
        GameState.showMessage(GameState.getText(881), true);
        break;
      case 930:
        ItemBox.closeAll();
        resultCode = readByte();
        // Only result 1 carries a trailing int. The other results end after the code byte.
        if (1 == resultCode) {
          Player.resultId = readInt();
        } else if (0 == resultCode) {
          GameState.showMessage(GameState.getText(885));
        } else if (2 == resultCode) {
          GameState.showMessage(StringCodec.format(GameState.getText(886), MapRenderer.mapName), true);
        }
        break;
      case 931:
        GameState.closeWindows();
        GameState.showMessage(GameState.getText(884), true);
        break;
      case 932:
        resultCode = readByte();
        GameState.lastResult = resultCode;
        if (1 == resultCode) {
          Player.resultId = readInt();
        }
        break;
      case 950:
        handleShopUpdate();
        break;
      case 951:
        handleLoginInfo();
        break;
      case 954: {
        byte boxIndex = readByte();
        ItemBox box = ItemBox.get(boxIndex, false, 0);
        int itemId = readVarShort();
        byte slot = readByte();
        Item2 item;
        if ((item = box.getItem(slot)) == null) {
          StringCodec.log(new StringBuffer().append("UpdateOneItem Null ").append(itemId).toString());
        } else if (itemId == item.id) {
          // Item2.read works through its own ByteReader and readPos is not moved past what it
          // reads. This is harmless only because nothing else is read from this packet afterwards.
          ByteReader reader = new ByteReader(dataBuffer, readPos);
          Item2.read(reader, item);
          StringBuffer sbDraw = new StringBuffer();
          sbDraw.append("UpdateOneItem P=").append(slot).append(" D=")
              .append(itemId);
          GameState.state = 3;
        } else {
          StringCodec.log(new StringBuffer().append("UpdateOneItem Id Error").append(itemId).toString());
        }
        break;
      }
      case 955:
        handleItemAdd();
        break;
      case 966: {
        int itemId = readVarShort();
        String newName = readText();
        GameState.setItemName(itemId, newName);
        // The open item view is renamed and redrawn only when both the selected item and the
        // selected id match the renamed id.
        if (ItemBox.selectedItem != null && ItemBox.selectedItem.id == itemId && ItemBox.selectedId == itemId) {
          ItemBox.selectedItem.name = newName;
          ItemBox.show(false, null, null);
        }
        GameState.closeWindows();
        break;
      }
      case 973:
        GameState.showMessage(GameState.getText(898), true);
        GameState.closeWindows();
        GameState.state = 3;
        break;
      case 974:
        GameState.closeWindows();
        GameState.showMessage(GameState.getText(900), true);
        break;
      case 975:
        GameState.showMessage(GameState.getText(899), true);
        GameState.closeWindows();
        break;
      case 976:
        readItemMove();
        break;
      case 977:
        readItemAttrib();
        break;
      case 980:
        readItemSwap();
        break;
      case 981:
        readSpecialValue();
        break;
      case 982:
        readBoxValue();
        break;
      case 983:
        readItemExtAttrib();
        break;
      case 985:
        showSystemMessage(readByte(), readInt());
        break;
      case 986:
        handleTutorialStep(readByte());
        break;
      case 987: {
        int itemId = readVarShort();
        int amount = readVarByte();
        handleItemUse(itemId, amount);
        break;
      }
      case 988:
        handleSlotQuantity();
        break;
      case 989:
        readSkillSlots(true);
        break;
      case 1001:
        readItemList2();
        break;
      case 1004:
        loadUnitData();
        break;
      case 1009:
        skipPadding();
        break;
      case 1013:
        readInt();
        readInt();
        readInt();
        break;
      case 1015:
      case 2111:
        // Commands 1015 and 2111 share one parser; the flag is true only for 2111.
        applyUnitUpdate(command == 2111);
        break;
      case 1051:
        handleDualConfirm();
        break;
      case 1053: {
        readInt();
        readInt();
        byte[] first = new byte[readLength()];
        readBytesInto(first, 0, first.length);
        byte[] second = new byte[readLength()];
        readBytesInto(second, 0, second.length);
        break;
      }
      case 1072:
        GameState.showMessage(GameState.getText(904));
        GameState.state = 3;
        break;
      case 1092:
        updateUnitStats();
        break;
      case 1100:
        handleSetNameNotice();
        break;
      case 1102:
        handleStatusCode();
        break;
      case 1104:
        handleAlertClose();
        break;
      case 1106:
        handleYesNoResult();
        break;
      case 1107:
        handleResultWithValues();
        break;
      case 1108:
        resultCode = readByte();
        if (1 == resultCode) {
        }
        break;
      case 1109:
        handleNoticeAlt();
        break;
      case 1110:
        resultCode = readByte();
        if (1 == resultCode) {
          GameState.showMessage(GameState.getText(892), true);
        }
        break;
      case 1113:
        handleNoticeWithName();
        break;
      case 1115:
        handleCommandResult();
        break;
      case 1118:
        handleRankChange();
        break;
      case 1124:
        resultCode = readByte();
        if (1 == resultCode) {
          GameState.closeWindows();
          GameState.showMessage(GameState.getText(896), true);
        } else {
          GameState.showMessage(GameState.getText(897), true);
        }
        break;
      case 1126:
        // Mode 6 is set again to its current value, and every other mode is reset to 0.
        if (Session.mode == 6) {
          Session.setMode(Session.mode);
        } else {
          Session.setMode(0);
        }
        GameState.showMessage(GameState.getText(902), true);
        GameState.state = 3;
        break;
      case 1127:
        GameState.closeWindows();
        GameState.showMessage(GameState.getText(903));
        break;
      case 1128:
        handleEventSwitch();
        break;
      case 1129:
        readStringTable2();
        break;
      case 1202:
        handleServerConfig();
        break;
      case 1220: {
        ByteReader reader = new ByteReader(dataBuffer, readPos);
        Effect.load(reader);
        // The reader's end position is copied back into readPos, so later reads continue after the
        // effect data.
        readPos = reader.position;
        break;
      }
      case 1221: {
        ByteReader reader = new ByteReader(dataBuffer, readPos);
        Effect foundEffect;
        Effect.start((foundEffect = Effect.read(reader)));
        break;
      }
      case 1224:
        readMatrixValues();
        break;
      case 1225: {
        int unitId = readInt();
        long value = readUnsignedInt();
        CharacterIndex unit;
        // Health is not updated for a unit that is missing or dead. Every unit other than the
        // local player also gets waitTicks set to 500.
        if ((unit = GameState.getCharacter(unitId)) != null && !unit.isDead()) {
          unit.setHealth(value);
          if (unit.isMonster()) {
            ((MonsterObject) unit).onHealthChanged();
          }
          if (unit != GameState.localPlayerQueue) {
            unit.waitTicks = 500;
          }
        }
        break;
      }
      case 1227: {
        int skillId = readVarShort();
        byte err = readByte();
        int lcd = readInt();
        Player.setSkillCooldown(skillId, lcd);
        StringBuffer sbskillError = new StringBuffer();
        sbskillError.append("SkillError skillId=").append(skillId).append(" err=")
            .append(err).append("   Lcd ").append(lcd);
        break;
      }
      case 1228: {
        byte state = readByte();
        if (state == 0) {
          GameState.turnOff();
        } else {
          GameState.turnOn();
        }
        break;
      }
      case 1229: {
        short effectId = readShortValue();
        Effect.stop(effectId);
        break;
      }
      case 1240: {
        int unitId = readInt();
        CharacterIndex unit;
        if ((unit = GameState.getCharacter(unitId)) != null) {
          unit.clearEvents();
          // The count and every event are read only when the unit exists. For an unknown unit the
          // rest of the body is skipped without being read.
          int count = readVarByte();
          for (int index = 0; index < count; index++) {
            ByteReader reader = new ByteReader(dataBuffer, readPos);
            ScheduledEvent event = new ScheduledEvent();
            event.read(reader);
            unit.addEvent(event);
            // Each event is read through a fresh reader starting at readPos, so readPos must be
            // advanced by that reader's byte count before the next event is read.
            readPos += reader.bytesRead();
          }

        }
        break;
      }
      case 1241: {
        int unitId = readInt();
        CharacterIndex unit;
        if ((unit = GameState.getCharacter(unitId)) != null) {
          ByteReader reader = new ByteReader(dataBuffer, readPos);
          ScheduledEvent event = new ScheduledEvent();
          event.read(reader);
          unit.addEvent(event);
        }
        break;
      }
      case 1242: {
        int unitId = readInt();
        CharacterIndex unit = GameState.getCharacter(unitId);
        // The count is read before the null check, but the per-effect fields are read only when
        // the unit exists.
        int count = readVarByte();
        if (unit != null) {
          for (int index = 0; index < count; index++) {
            // Masking with 0xff turns the signed byte into an id from 0 to 255.
            int effectId = readByte() &
                0xff;
            new StringBuffer().append("add effect: ").append(effectId).append(" to unit: ").append(unitId)
                .toString();
            boolean flag = unit.addEffect(effectId);
            // A flag byte of 1 means two shorts follow. They are always consumed, but they are
            // stored only if addEffect returned true.
            if (readByte() == 1) {
              short data[] = new short[2];
              data[0] = readShortValue();
              data[1] = readShortValue();
              if (flag) {
                unit.effects.put(new Integer(effectId), data);
              }
            }
          }

        }
        break;
      }
      case 1243: {
        int unitId = readInt();
        short effectId = readShortValue();
        CharacterIndex unit;
        if ((unit = GameState.getCharacter(unitId)) != null) {
          unit.removeEffect(unit.getEffect(effectId));
        }
        break;
      }
      case 1245: {
        int eventId = readVarShort();
        long amount = readInt();
        ScheduledEvent event = null;
        if (GameState.localPlayerQueue != null) {
          if ((event = GameState.localPlayerQueue.findEvent(eventId)) != null) {
            event.amount += amount;
          }
        }
        break;
      }
      case 1246:
        // Arguments are evaluated left to right, so the fields are read in wire order: a flag
        // byte, five shorts, then a final byte.
        AttackEffect.play(readByte() == 1, readShortValue(), readShortValue(), readShortValue(), readShortValue(), readShortValue(), readByte());
        break;
      case 1261: {
        byte order = readByte();
        int attackID = readInt();
        int targetID = readInt();
        Player pl = CharacterIndex.findPlayer(attackID);
        Player pl2 = CharacterIndex.findPlayer(targetID);
        StringBuffer sbDraw = new StringBuffer();
        sbDraw.append("receive order of pk:").append(order).append("challenger id").
            append(attackID).
            append("accepter id").append(targetID);
        switch (order) {
          case 6:
            if (pl2 != null) {
              if (pl2 == GameState.localPlayerQueue) {
                if (pl != null) {
                  // A challenge to the local player is handled only when both players exist, share
                  // a team and are alive. While busy, the reply (order 4 on command 1260) is
                  // written and sent at once. Otherwise, if settings entry 6 is set the challenge
                  // is rejected; if not, the pair is stored and the user is asked, with a 30000 ms
                  // timeout.
                  if (pl.teamId == pl2.teamId &&
                      !pl.isDead() &&
                      !pl2.isDead()) {
                    if (GameState.isBusy()) {
                      Player accepter = pl2;
                      Player challenger = pl;
                      writeHeader(13, (short) 1260);
                      writeOrderPair((byte) 4,
                                     challenger,
                                     accepter);
                      flushBuffer();
                    } else {
                      int z = DialogData.settings[6];
                      if (z != 0) {
                        sendPkReject(pl, pl2);
                      } else {
                        Player.setPkPair(pl, pl2);
                        GameState.showConfirm(3, GameState.getUiText(162),
                                     new StringBuffer().append("^b")
                                     .append(pl.name).append("^b")
                                     .append(GameState.getUiText(263)).toString(),
                                     2, 30000L);
                      }
                    }
                  }
                }
              }
            }
            break;
          case 7:
            if (pl != null) {
              if (pl == GameState.localPlayerQueue) {
                if (pl2 != null) {
                  StringBuffer sbDraw2 = new StringBuffer();
                  sbDraw2.append(pl2.name);
                  sbDraw2.append(GameState.getUiText(264));
                  GameState.showMessage(sbDraw2.toString(), true);
                }
              }
            }
            break;
          case 8:
            if (pl != null) {
              if (pl == GameState.localPlayerQueue) {
                if (pl2 != null) {
                  StringBuffer sbDraw4 = new StringBuffer();
                  sbDraw4.append(pl2.name);
                  sbDraw4.append(GameState.getUiText(265));
                  GameState.showMessage(sbDraw4.toString(), true);
                }
              }
            }
            break;
          case 11:
            if (pl != null) {
              if (pl == GameState.localPlayerQueue) {
                if (pl2 != null) {
                  StringBuffer sbDraw6 = new StringBuffer();
                  sbDraw6.append(pl2.name);
                  sbDraw6.append(GameState.getText(1116));
                  GameState.showMessage(sbDraw6.toString(), true);
                }
              }
            }
            // Order 11 notifies whichever side the local player is on and names the other player.
            if (pl != null) {
              if (pl2 == GameState.localPlayerQueue) {
                if (pl2 != null) {
                  StringBuffer sbDraw8 = new StringBuffer();
                  sbDraw8.append(pl.name);
                  sbDraw8.append(GameState.getText(1116));
                  GameState.showMessage(sbDraw8.toString(), true);
                }
              }
            }
            break;
          case 10:
            // Orders 10 and 9 read extra fields after the two ids. Other orders end after the ids.
            byte pkStatusByte = readByte();

            boolean pkStatusFromServer = pkStatusByte != 0;

            // The server's PK mode is applied only when PK is enabled on this client.
            if (Player.isPkEnabled()) {
              GameState.localPlayerQueue.setPkMode(pkStatusFromServer);
            }
            break;
          case 9:
            int pkGainedExp = readVarShort();
            int pkGainedMoney = readVarShort();
            int pkExtraInfo = readInt();

            GameState.localPlayerQueue.showPkResult(pl, pl2, attackID, targetID, pkGainedExp, pkGainedMoney, pkExtraInfo);
            GameState.refreshStatus();
            break;
        }
        break;
      }
      case 1262:
        GameState.showMessage(GameState.getText(905));
        GameState.state = 3;
        break;
      case 1263:
        GameState.showMessage(GameState.getText(910));
        break;
      case 1264: {
        int playerId = readInt();
        Player player = CharacterIndex.findPlayer(playerId);
        byte attribute = readByte();
        short value = readShortValue();
        if (player != null) {
          player.setAttributeValue(attribute, value);
        }
        break;
      }
      case 1268: {
        int playerId = readInt();
        Player target = CharacterIndex.findPlayer(playerId);
        // The three state fields are present only when bytes remain before bufferMark. When the
        // body ends right after the player id, the player's state flag is cleared instead.
        if (readPos < bufferMark) {
          int stateType = readVarByte();
          short stateLevel = readShortValue();
          int duration = readInt();
          if (target != null) {
            target.addState(stateType, stateLevel, duration);
          }
        } else {
          if (target != null) {
            target.setHasState(false);
          }
        }
        break;
      }
      case 1269:
        GameState.closeWindows();
        if (readByte() == 1) {
          GameState.showMessage(GameState.getText(876), true);
        }
        break;
      case 1281:
        readUnitTable();
        break;
      case 1288:
        GameState.noticeReceived = true;
        GameState.noticeTimer = 2;
        break;
      case 1289:
        GameState.requestPending = true;
        GameState.noticeTimer = 2;
        break;
      case 1290:
        GameState.requestAccepted = true;
        GameState.noticeTimer = 2;
        break;
      case 1291:
        GameState.requestRejected = true;
        GameState.noticeTimer = 2;
        break;
      case 1292: {
        int flags = readVarByte();
        // The low 7 bits of the varbyte give the slot. In 1293 the top bit hides the entry: 0x83
        // gives slot 3, not visible.
        byte slot = (byte) (flags & 0x7f);
        int skillMap = readInt();
        int monsterMap = readInt();
        int skillType = readInt();
        Unit entity;
        StringBuffer sbent = new StringBuffer();
        sbent.append(GameState.getText(888)).append(flags);
        // Scan only; the matching entry itself is not used
        for (int index = 0; index < GameState.effects.size() &&
             ((entity = (Unit) GameState.effects.elementAt(index)) == null ||
              entity.kind != 4 ||
              ((UnitEntry) entity).slot != slot ||
              ((UnitEntry) entity).state != 2); index++) {
          ;
        }
        // The entry is added whether or not the scan above found a match.
        GameState.addUnitEntry(slot, monsterMap, skillType, skillMap, null, null, (byte) 2, false);
        break;
      }
      case 1293: {
        int flags = readVarByte();
        byte slot = (byte) (flags & 0x7f);
        boolean flag = true;
        if (flags >> 7 != 0) {
          flag = false;
        }
        byte mode = readByte();
        StringBuffer sbent = new StringBuffer();
        sbent.append(GameState.getText(889)).append(flags);
        for (int index = 0; index < GameState.effects.size(); index++) {
          Unit entity = (Unit) GameState.effects.elementAt(index);
          if (entity != null && entity.kind == 4 &&
              ((UnitEntry) entity).slot == slot) {
            UnitEntry entry = (UnitEntry) entity;
            entry.visible = flag;
            if (entry.visible) {
              if (mode == 1) {
                new AsciiStream();
                AsciiStream.spawn(0, entry.iconId, entry.posX, entry.posY);
                GameState.showMapMessage(GameState.getText(890), GameState.currentMap,
                       GameState.localPlayerQueue.teamId,
                           (short) entry.posX,
                           (short) entry.posY,
                       0);
              } else {
                GameState.showMapMessage(GameState.getText(891), GameState.currentMap,
                       GameState.localPlayerQueue.teamId,
                           (short) entry.posX,
                           (short) entry.posY,
                       0);
              }
              GameState.focusEntry(entry);
            }
          }
        }

        break;
      }
      case 1294:
        handleStatsTable();
        break;
      case 1296:
        GameState.requestDone = true;
        GameState.requestPending = false;
        break;
      case 1297:
        GameState.requestFailed = true;
        GameState.requestPending = false;
        break;
      case 1298:
        GameState.markTime = GameState.currentTime();
        GameState.showMessage(GameState.getText(908), true);
        GameState.timerStarted = true;
        break;
      case 1299:
        readInt();
        readInt();
        GameState.showMessage(GameState.getText(909), true);
        break;
      case 1401:
        GameState.optionEnabled = readVarByte() != 0;
        break;
      case 1402:
        GameState.closeWindows();
        GameState.showAlert(GameState.getText(907));
        break;
      case 1421:
        readRemovePlayers();
        break;
      case 1423:
        readPlayerSync();
        break;
      case 1425:
        readNpcSync();
        break;
      case 1431:
        readChatMessage();
        GameState.refreshUi();
        break;
      case 1433:
        readChatEnd();
        GameState.refreshUi();
        break;
      case 1435:
        handleUnlockNotice();
        break;
      case 1439:
        handleItemMessage();
        break;
      case 1443:
        handleSetNickname();
        break;
      case 1444:
        handleSetItemOption();
        break;
      case 1445:
        readSkillUpdate();
        break;
      case 1446:
        handleUseItem();
        break;
      case 1447:
        handleSetItemGrade();
        break;
      case 1448:
        handleSetSlotAmount();
        break;
      case 1449:
        GameState.showAlert(GameState.getText(913));
        break;
      case 1450:
        // The id is read only when the skill slot exists. Otherwise the int is left unread.
        if (GameState.localPlayerQueue.skillSlot != null) {
          SkillSlot.selectedId = readInt();
          Player.panelMode = 16;
        }
        break;
      case 1453:
        handleInventoryUpdate();
        break;
      case 1500:
        GameState.closeWindows();
        resultCode = readByte();
        if (1 == resultCode) {
          readInt();
          readText();
          MessageBox.show((byte) 15);
        } else {
          GameState.showToast(GameState.getText(911), 0, 3000);
        }
        break;
      case 1503: {
        int count = readVarByte();
        int mode = readVarByte();
        for (int index = 0; index < count; index++) {
          int skillId = readInt();
          int remain = readInt();
          if (mode == 1) {
            Player.setSkillCooldown(skillId, remain);
            StringBuffer sbDraw10 = new StringBuffer();
            sbDraw10.append("SkillId=").append(skillId).append(" Remain=")
                .append(remain);
          } else {
            GameState.cooldownTable.set(skillId, remain);
          }
        }
        GameState.subState = 3;
        break;
      }
      case 1504: {
        int skillId = readVarShort();
        int remain = readInt();
        GameState.cooldownTable.set(skillId, remain);
        GameState.showMessage(GameState.getText(912));
        break;
      }
      case 1505:
        Player.setSkillCooldown(readVarShort(), readInt());
        break;
      case 1506:
        readTeamInfo();
        break;
      case 1952: {
        byte mode = readByte();
        byte pageMode = readByte();
        byte page = readByte();
        byte serverCount = readByte();
        // The server list is replaced only when the count is positive. With zero servers the
        // previous arrays are kept. Displayed names are numbered from 1, for example "1.name".
        if (serverCount > 0) {
          Account.serverIds = new int[serverCount];
          Account.serverNames = new String[serverCount];
          for (int index = 0; index < serverCount; index++) {
            Account.serverIds[index] = readInt();
            Account.serverNames[index] = (new StringBuffer()).append(index + 1).append(".").
                append(readString()).toString();
          }

        }
        byte characterCount = readByte();
        GameState.selectedIndex = 0;
        GameState.pageMode = pageMode;
        // Moving back to a lower page selects that page's last character. Otherwise the selection
        // starts at 0. This must be checked before pageNumber is overwritten.
        if (GameState.pageNumber > page) {
          GameState.selectedIndex = characterCount - 1;
        }
        GameState.pageNumber = page;
        Account.characters = new Vector();
        for (int index = 0; index < characterCount; index++) {
          int characterId = readInt();
          String characterName = readString();
          byte stateCode = readByte();
          byte job = readByte();
          int levelBits = readVarByte();
          // This is the same packing as in 842: the low 7 bits are the level and the top bit is
          // the sex.
          int level = levelBits & 0x7f;
          int sex = levelBits >> 7;
          Player character = new Player();
          character.id = characterId;
          character.init(characterName, characterId, (byte) level, (byte) 0);
          character.sex = (byte) sex;
          character.job = job;
          character.stateCode = stateCode;
          character.status = (byte) 1;
          // The status set just above is always overwritten here: state codes of 3 or more give
          // status 0, and lower codes give status 1.
          if (stateCode >= 3) {
            character.status = (byte) 0;
          } else {
            character.status = (byte) 1;
          }
          Account.characters.addElement(character);
        }

        Account.mode = mode;
        if (mode == 0) {
          GameState.openScreen(81);
          Account.setState((byte) 4);
        } else if (mode == 4) {
          GameState.openScreen(81);
          Account.setState((byte) 6);
        } else if (mode == 100) {
          GameState.openScreen(81);
          Account.setState((byte) 7);
        } else if (mode == 1) {
          GameState.openScreen(81);
          Account.setState((byte) 5);
        } else if (mode == 3) {
          // Modes 3 and 2 call showScreen, while every other mode calls openScreen. Any mode not
          // listed falls through to account state 12.
          GameState.showScreen(81);
          Account.setState((byte) 3);
        } else if (mode == 2) {
          GameState.showScreen(81);
          Account.setState((byte) 1);
        } else {
          GameState.openScreen(81);
          Account.setState((byte) 12);
        }
        GameState.state = 3;

        GameState.closeWindows();
        break;
      }
      case 2100:
        requestObjectUpdate();
        break;
      case 2101:
        leaveView();
        break;
      case 2102:
        readPlayerData();
        break;
      case 2103:
        readMapUpdate();
        break;
      case 2104:
        readMonsterData();
        break;
      case 2105:
        readMonsterUpdate();
        break;
      case 2107:
        handleLoginSuccess();
        break;
      case 2108:
        readAttack();
        break;
      case 2109:
        readDeath();
        break;
      case 2110:
        readReborn();
        break;
      case 2112:
        readEnterMap();
        break;
      case 2113:
        readRoleList(true);
        break;
      case 2114:
        readObjectExtra();
        break;
      case 2601:
        handleMenuList();
        break;
      case 2603:
        handleMenuTitle();
        break;
      case 2605:
        handleMenuItemDetail();
        break;
      case 2609:
        handleMenuRemove();
        break;
      case 2611:
        handleTargetInfo();
        break;
      case 2700: {
        byte length;
        // The settings are accepted only when the sent length equals the local array length. On a
        // mismatch the setting bytes are left unread.
        if ((length = readByte()) == DialogData.settings.length) {
          for (int index = 0; index < length; index++) {
            DialogData.settings[index] = readByte();
          }
        } else {
          StringBuffer sbcharacter = new StringBuffer();
          sbcharacter.append("CHAR Set Len ERROR").append((int) length);
        }
        break;
      }
      case 2705: {
        ByteReader reader = new ByteReader(dataBuffer, readPos);
        CharacterIndex.loadFrom(reader);
        break;
      }
      case 2707:
        readStatUpdates();
        break;
      case 2709: {
        Effect effect;
        if ((effect = Effect.find(readVarShort())) != null) {
          effect.setActive(false);
        }
        break;
      }
      case 2710:
        Effect.activeId = readInt();
        break;
      case 2711:
        // Exactly four ints fill serverValues[0] to [3].
        for (int index = 0; index <= 3; index++) {
          GameState.serverValues[index] = readInt();
        }
        break;
      case 2712:
        DialogData.open(CharacterIndex.findPlayer(readInt()));
        break;
      case 3007:
        readServerInfo2();
        break;
      case 3050:
        readPairUpdate();
        break;
      case 3100: {
        GameState.closeWindows();
        String notice = readString();
        GameState.showNotice(notice);
        break;
      }
      case 3101: {
        String first = readString();
        String second = readString();
        Launcher.open(first, second, false);
        break;
      }
      case 3110:
        handleDialogResult();
        break;
      case 3200:
        handleStyleConfig();
        break;
      case 3201:
        handleUiStyle();
        break;
      case 3301:
        handleResultNotice();
        break;
      case 4101:
        handleLoginResult();
        break;
      case 4300:
        GameState.messageQueue.addElement(readString());
        break;
      case 10000: {
        byte proxyResult;
        // On proxy acceptance a reply is written into buffer from offset 4: marker 2 with the
        // session id as four big-endian bytes when closed is set, or otherwise marker 1 with four
        // zero bytes. That makes writePos 9.
        if ((proxyResult = readByte()) == 1) {
          ClientState.proxyEnabled = true;
          writePos = (short) 4;
          if (closed) {
            buffer[writePos++] = 2;
            buffer[writePos++] = (byte) (ClientState.sessionId >>> 24);
            buffer[writePos++] = (byte) (ClientState.sessionId >>> 16);
            buffer[writePos++] = (byte) (ClientState.sessionId >>> 8);
            buffer[writePos++] = (byte) ClientState.sessionId;
          } else {
            buffer[writePos++] = 1;
            buffer[writePos++] = 0;
            buffer[writePos++] = 0;
            buffer[writePos++] = 0;
            buffer[writePos++] = 0;
          }

          // The header is written after the body: bytes 2 and 3 hold the fixed command id, and
          // bytes 0 and 1 hold the total length big-endian, including the 4-byte header. For
          // example, 9 gives 0x00 0x09.
          buffer[2] = 39;
          buffer[3] = 17;
          buffer[0] = (byte) (writePos >> 8);
          buffer[1] = (byte) writePos;
          sendBytes(buffer, writePos);
        } else {
          // When the proxy is refused the client treats the connection as direct and marks it
          // connected right away.
          ClientState.proxyEnabled = false;
          connection.connected = true;
        }
        break;
      }
      case 10002:
        connection.connected = true;
        break;
      case 10003: {
        byte failCode = readByte();
        StringBuffer sbDraw12 = new StringBuffer();
        sbDraw12.append("WapProxyConn Fail:").append((int) failCode);
        GameState.showAlert(new StringBuffer().append(GameState.getText(875)).append(failCode).toString());
        connection.close();
        break;
      }
      // These commands are recognised and report handled = true, but their bodies are never read.
      case 847:
      case 885:
      case 907:
      case 953:
      case 958:
      case 964:
      case 1000:
      case 1012:
      case 1016:
      case 1103:
      case 1112:
      case 1114:
      case 1244:
      case 1260:
      case 1283:
      case 1437:
      case 1441:
      case 2607:
      case 2608:
      case 2610:
        break;
      default:
        handled = false;
        break;
    }

    return handled;
  }

  /**
   * Reads a length prefix and checks that it fits in the bytes still left before bufferMark. For
   * example, with readPos 10 and bufferMark 30, any length from 0 to 20 passes. A negative or
   * larger value throws IllegalStateException.
   */
  private int readLength() {
    int length = readInt();
    if (length < 0 || length > bufferMark - readPos) {
      throw new IllegalStateException("Invalid length " + length);
    }
    return length;
  }
}
