import java.util.Vector;

/**
 * Reads incoming frames from the connection and sends each one to its handler by command id. It
 * also builds outgoing frames in the buffer.
 */
public final class PacketHandler {
    public static int packetSeq = 0;
    private byte[] buffer;

    private short writePos = 0;
    private static int sequence = 0;
    public static Vector pendingQueue = new Vector();
    public long startTime = GameState.now();
    /**
     * Holds the frame being parsed. It is null between frames and cleared after each successful
     * parse.
     */
    private byte[] dataBuffer = null;
    private int readPos = 0;

    private short command = 0;
    /**
     * Read limit for the current frame, taken from the frame's length header.
     */
    private int bufferMark = 0;
    private int stringLength = 0;
    private byte resultCode;
    public static boolean connected;

    private static int pendingCount;

    public Connection connection;
    private boolean closed;


    /**
     * Writes a 32-bit value little-endian, low byte first: 0x01020304 goes out as 04 03 02 01. The
     * buffer must have 4 free bytes after writePos.
     */
    private void writeInt(int value) {
        this.buffer[this.writePos++] = (byte) value;
        this.buffer[this.writePos++] = (byte) (value >>> 8);
        this.buffer[this.writePos++] = (byte) (value >>> 16);
        this.buffer[this.writePos++] = (byte) (value >>> 24);
    }

    /**
     * A null array writes nothing. writePos is a short, so the total written must stay under 32768
     * bytes or the position wraps to a negative value.
     */
    private void writeBytes(byte[] data) {
        if (data == null) {
            return;
        }

        for (int i = 0; i < data.length; ++i) {
            this.buffer[this.writePos + i] = data[i];
        }

        this.writePos = (short) (this.writePos + data.length);
    }

    /**
     * A string that encodes to null is written as four zero bytes. Otherwise a one-byte length is
     * written, then the bytes, so encodings of 128 bytes or more give a length byte that reads as
     * negative in signed terms.
     */
    private void writeString(String value) {
        String copy = value;
        byte[] encoded;
        if ((encoded = StringCodec.encode(value, "UTF-8")) == null) {
            this.writeInt(0);
        } else {
            this.writeByte((byte) encoded.length);
            this.writeBytes(encoded);
        }

    }

    /**
     * Resets the write position, so any frame being built is discarded. The frame then starts with
     * two shorts, the prefix and the command id, which match the 4-byte header skipped on receive.
     */
    private void writeFramedHeader(int prefix, short commandId) {
        this.writePos = 0;
        this.writeShort2((short) prefix);
        this.writeShort2(commandId);
    }

    /**
     * Starts an outgoing frame with prefix 0.
     */
    private void writeHeader(short commandId) {
        this.writeFramedHeader(0, commandId);
    }

    private boolean processQueue() {
        // The loop keeps going until receive() returns null or the connection is cleared. A
        // handler that nulls GameState.packets does not stop this loop, because it only checks
        // this.connection.
        while (this.connection != null) {
            this.dataBuffer = this.connection.receive();
            if (this.dataBuffer == null) {
                // false means the queue is empty, so nothing is left to parse.
                return false;
            }

            this.readPos = 0;
            // The length from the frame header becomes the read limit for the payload. It is
            // narrowed to short, so a frame longer than 32767 bytes would give a negative limit.
            this.bufferMark = (short) Connection.frameLength(this.dataBuffer);
            this.command = (short) Connection.frameCommand(this.dataBuffer);
            // The byte counter adds the frame length as reported in the header, not the size of
            // the received array.
            ServerInfo.receivedBytes += (long) this.bufferMark;
            // The payload starts after a 4-byte header, which holds the length and the command as
            // two shorts.
            this.readPos = 4;

            try {
                boolean handled = true;

                // Leaving this labeled block with break dispatch skips the trailing timestamp
                // read. A plain break, used by -1 and 531, falls through to it instead.
                dispatch:
                {
                    switch (this.command) {
                        // Latency echo. It carries its own timestamp and then leaves through the
                        // labeled break, so the shared trailer is not read twice.
                        case -257: {
                            int sentTime = this.readInt();
                            int delay;
                            // A negative difference from clock skew is clamped to 0.
                            if ((delay = (int) GameState.now() - sentTime) < 0) {
                                delay = 0;
                            }

                            GameState.latency = delay;
                            break dispatch;
                        }
                        case -17: {
                            int code = this.readInt();
                            GameState.resetSession();
                            GameState.addMessage(new StringBuffer().append(GameState.text(1007)).append(code).toString());
                            new StringBuffer().append(GameState.text(1007)).append(code).toString();
                            break dispatch;
                        }
                        // Empty body. The plain break lets it fall through to the shared timestamp
                        // read.
                        case -1:
                            break;
                        case 1:
                            this.resultCode = this.readByte();
                            new StringBuffer().append(GameState.text(1075)).append(this.resultCode).toString();
                            if (1 == this.resultCode) {
                                // A success code only applies the stored login arguments when they
                                // are present. Index 2, not 1, supplies the password.
                                if (MessageBox.loginArgs != null) {
                                    Constants.loginUser = MessageBox.loginArgs[0];
                                    Constants.loginPass = MessageBox.loginArgs[2];
                                    ScreenManager.switchTo(true, 1);
                                    GameState.showAlert(GameState.lookup(0, 6), 2);
                                    Constants.commit();
                                }
                            } else if (3 == this.resultCode) {
                                GameState.addMessage(GameState.text(1076));
                            } else if (9 == this.resultCode) {
                                GameState.addMessage(GameState.text(1077));
                            } else if (11 == this.resultCode) {
                                GameState.addMessage(GameState.text(1078));
                            } else if (12 == this.resultCode) {
                                GameState.addMessage(GameState.text(1079));
                            } else if (13 == this.resultCode) {
                                GameState.addMessage(GameState.text(1080));
                            } else if (14 == this.resultCode) {
                                GameState.addMessage(GameState.text(1081));
                            } else {
                                GameState.addMessage(GameState.text(1082));
                            }

                            GameState.clearDialog();
                            break dispatch;
                        case 3:
                            Constants.updating = true;
                            GameState.clearDialog();
                            break dispatch;
                        case 257:
                            this.resultCode = this.readByte();
                            new StringBuffer().append(GameState.text(1067)).append(this.resultCode).toString();
                            Constants.setMode(2);
                            if (2 == this.resultCode) {
                                GameState.addMessage(GameState.text(1068));
                            } else if (1 == this.resultCode) {
                                GameState.addMessage(GameState.text(1069));
                            } else if (6 == this.resultCode) {
                                GameState.addMessage(GameState.text(1070));
                            } else {
                                GameState.addMessage(GameState.text(1071));
                            }

                            GameState.clearDialog();
                            break dispatch;
                        case 258:
                            this.showErrorMessage();
                            if (Constants.fullscreen) {
                                ScreenManager.switchTo(true, 1);
                            }
                            break dispatch;
                        case 260:
                            this.resultCode = this.readByte();
                            if (2 == this.resultCode) {
                                GameState.addMessage(GameState.text(1072));
                            } else if (1 == this.resultCode) {
                                // Unlike command 1, this branch does not check loginArgs for null
                                // before indexing it.
                                Constants.loginUser = MessageBox.loginArgs[0];
                                Constants.loginPass = MessageBox.loginArgs[2];
                                ScreenManager.switchTo(true, 1);
                                GameState.showAlert(GameState.text(1073), 3);
                            } else {
                                GameState.addMessage(GameState.text(1074));
                            }

                            GameState.clearDialog();
                            break dispatch;
                        case 261:
                            GameState.serverFlag = this.readVarShort();
                            new StringBuffer().append(GameState.text(1066)).append(GameState.serverFlag).toString();
                            break dispatch;
                        case 401:
                        case 517: {
                            GameState.needsRedraw = true;
                            byte reconnectResult;
                            // 517 carries the full role record and always counts as a successful
                            // reconnect (3). 401 carries only a one-byte result code.
                            if (this.command == 517) {
                                GameState.loggedIn = false;
                                reconnectResult = 3;
                                GameState.text(994);
                                byte camp = this.readByte();
                                // Reads the name from a fixed 33-byte field. The byte after gender
                                // is padding, which is why it is skipped.
                                String roleName = this.readFixedString(0, 33);
                                byte gender = this.readByte();
                                this.skipBytes(1);
                                int roleId = this.readInt();
                                int roleType = this.readInt();
                                int level = this.readInt();
                                int style = this.readInt();
                                int quality = this.readInt();
                                // A player object is built only when none exists yet, so a repeat
                                // 517 reads the record but leaves the current player unchanged.
                                if (GameState.player == null) {
                                    Player self;
                                    (self = new Player()).gender = (byte) gender;
                                    self.active = true;
                                    self.init(roleName, roleId, (byte) roleType, (byte) style);
                                    self.setIdentity(roleName, roleId, 0);
                                    this.readPlayerAppearance(self, true);
                                    self.style = (byte) style;
                                    self.level = (byte) level;
                                    self.quality = (byte) quality;
                                    self.camp = (byte) camp;
                                    GameState.player = self;
                                    CharacterIndex.allObjects.addElement(GameState.player);
                                }
                            } else {
                                reconnectResult = this.readByte();
                            }

                            // Only result 3 keeps the session. Any other code resets it.
                            if (reconnectResult == 3) {
                                GameState.clearDialog();
                                ItemBox.refresh();
                                ItemBox.clear();
                                ItemBox.hide();
                                Player.clearTeam();
                                Player.lastSlot = -1;
                                // This dereferences GameState.player, so a 401 with result 3 needs
                                // a player created earlier.
                                GameState.player.stamina = 0;
                                GameState.player.waitTicks = 0;
                                Player.resetTargets();
                                GameState.player.resetPose();
                                GameState.text(995);
                                // With no active slot, the dialog opens and all four slot locks
                                // are released. The loop bound 4 matches the size of slotLocks.
                                if (GameState.activeSlot == -1) {
                                    GameState.dialogOpen = true;

                                    for (int slot = 0; slot < 4; ++slot) {
                                        GameState.slotLocks[slot] = false;
                                    }

                                    GameState.lockAll = false;
                                }

                                if (GameState.hasSlotLocks()) {
                                }
                                break dispatch;
                            }

                            new StringBuffer().append("ReConnect fail ").append(reconnectResult).toString();
                            GameState.resetSession();
                            break dispatch;
                        }
                        case 402: {
                            String host = this.readVarString();
                            int port = this.readVarShort();
                            int ping = this.readInt();
                            (ClientState.current = new ServerEntry()).host = host;
                            ClientState.current.port = port;
                            ClientState.current.ping = ping;
                            GameState.selectingRole = true;
                            GameState.roleLocked = false;
                            DialogData.show(true);
                            break dispatch;
                        }
                        case 513:
                            this.resultCode = this.readByte();
                            if (this.resultCode == 1) {
                                ClientState.loginPending = false;
                                // When already logged in, success asks for the character list and
                                // returns early. That skips the close and clearDialog calls below.
                                if (GameState.loggedIn) {
                                    GameState.setScreen(7);
                                    GameState.packets.requestCharacterList(0);
                                    break dispatch;
                                }
                                GameState.resetLogin();
                                ClientState.setState(4);
                            } else if (this.resultCode == 8) {
                                GameState.addMessage(GameState.text(309));
                                // Every failure code drops the global packet handler. Sends made
                                // after this point need a new one.
                                GameState.packets = null;
                            } else if (this.resultCode == 10) {
                                GameState.addMessage(GameState.text(1049));
                                GameState.packets = null;
                            } else if (this.resultCode == 19) {
                                GameState.addMessage(GameState.text(1050));
                                GameState.packets = null;
                            } else {
                                GameState.showAlert(GameState.text(303), 6);
                                GameState.packets = null;
                            }

                            // On a failed 513 while logged in, the client connection is closed as
                            // well.
                            if (GameState.loggedIn) {
                                ClientState.close();
                            }

                            GameState.clearDialog();
                            break dispatch;
                        case 514:
                            this.readLineRefresh();
                            break dispatch;
                        case 515:
                            this.resultCode = this.readByte();
                            GameState.clearDialog();
                            if (this.resultCode == 1) {
                                ClientState.setState(4);
                                ClientState.loginPending = false;
                            }
                            break dispatch;
                        case 518:
                            this.readCreateDeleteChar();
                            break dispatch;
                        case 519:
                            this.readCharacterList();
                            break dispatch;
                        case 521:
                            // The pending map is cleared before the map info is parsed, so the
                            // parser runs with nothing pending.
                            GameState.pendingMap = -1;
                            this.readMapInfo();
                            break dispatch;
                        case 523:
                            this.resultCode = this.readByte();
                            if (2 == this.resultCode) {
                                ClientState.setState(11);
                            }
                            break dispatch;
                        case 528:
                            this.readSceneInfo();
                            break dispatch;
                        case 529:
                            GameState.resetSession();
                            break dispatch;
                        // Map data arrives in parts chosen by the first int: 1 is the map blob, 2
                        // is the header, 3 is extra data and 4 is the tiles. Unknown parts read
                        // nothing more. The case ends with a plain break, so it still consumes the
                        // trailing timestamp.
                        case 531: {
                            int part = this.readInt();
                            switch (part) {
                                case 1: {
                                    int length = this.readVarShort();
                                    GameState.mapBlob = new byte[length];
                                    this.readBlock(GameState.mapBlob, 0, length);
                                    break;
                                }
                                case 2: {
                                    int length = this.readVarShort();
                                    byte[] header = new byte[length];
                                    this.readBlock(header, 0, length);
                                    // The header holds column and row counts at offsets 0 and 2
                                    // and a 4-byte check value in its last 4 bytes, so it must be
                                    // at least 4 bytes long and, to cover both counts, at least 4
                                    // bytes in all.
                                    GameState.mapCols = StringCodec.decodeShort(header, 0);
                                    GameState.mapRows = StringCodec.decodeShort(header, 2);
                                    // Tiles are 24 pixels square, so 50 columns give 1200 pixels
                                    // of width.
                                    GameState.mapWidthPx = GameState.mapCols * 24;
                                    GameState.mapHeightPx = GameState.mapRows * 24;
                                    GameState.mapCrc = GameState.readBlock(header, header.length - 4, 4);
                                    break;
                                }
                                case 3: {
                                    int length = this.readVarShort();
                                    GameState.mapExtra = new byte[length];
                                    this.readBlock(GameState.mapExtra, 0, length);
                                    break;
                                }
                                case 4: {
                                    int length = this.readVarShort();
                                    GameState.mapTiles = new byte[length];
                                    this.readBlock(GameState.mapTiles, 0, length);
                                    // State 4 on the tile set follows once the tile bytes are in
                                    // place, which makes part 4 the last step.
                                    GameState.tileSet.state = 4;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        // These commands are accepted and ignored. Their bodies are not read,
                        // which is harmless because the buffer is dropped afterwards.
                        case 603:
                        case 606:
                        case 609:
                        case 610:
                        case 629:
                        case 636:
                        case 1403:
                            break dispatch;
                        case 604: {
                            int objectId = this.readInt();
                            short fromX = this.readShortValue();
                            short fromY = this.readShortValue();
                            short toX = this.readShortValue();
                            short toY = this.readShortValue();
                            CharacterIndex target;
                            if ((target = CharacterIndex.find(objectId)) != null) {
                                if (target.isMonster()) {
                                    // The speed short is read only for monsters. Other object
                                    // types end their payload after the four coordinates.
                                    short speed = this.readShortValue();
                                    MonsterObject monster;
                                    (monster = (MonsterObject) target).posX = fromX;
                                    monster.posY = fromY;
                                    monster.setTarget(toX, toY);
                                    // When start and target match the monster stops; otherwise it
                                    // walks toward the target at the given speed.
                                    if (fromX == toX && fromY == toY) {
                                        monster.stop();
                                    } else {
                                        monster.moveTo(1, 1);
                                        monster.setTargetWith(toX, toY, speed);
                                    }
                                } else if (!target.active && target.isPlayer()) {
                                    Player player;
                                    (player = (Player) target).stop();
                                    player.posX = fromX;
                                    player.posY = fromY;
                                    player.walkTo(toX, toY, player.calcDir(fromX, fromY, toX, toY));
                                    player.setAction(2);
                                }
                            }
                            break dispatch;
                        }
                        case 605: {
                            int objectId = this.readInt();
                            short posX = this.readShortValue();
                            short posY = this.readShortValue();
                            CharacterIndex target;
                            if ((target = CharacterIndex.find(objectId)) != null) {
                                // An occupied destination keeps the old position. The player is
                                // still stopped and the camera re-centered.
                                if (CharacterIndex.occupied(posX, posY)) {
                                    new StringBuffer().append(target.name).append(GameState.text(1028)).append(posX).append(" ").append(posY).toString();
                                } else {
                                    target.posX = posX;
                                    target.posY = posY;
                                }

                                if (target == GameState.player) {
                                    GameState.player.stop();
                                    Player.updateCamera();
                                }
                            }
                            break dispatch;
                        }
                        case 607:
                            this.readMapObject();
                            break dispatch;
                        case 608:
                            this.readCharacterInfo();
                            break dispatch;
                        case 611:
                            this.readDialog();
                            break dispatch;
                        case 613: {
                            GameState.refreshView = true;
                            GameState.needsRedraw = true;
                            MapZone.select(this.readShortValue());
                            int size = MapZone.zones.size();
                            // Keeps the selection inside the zone list after the select. If the
                            // list is empty the index becomes -1.
                            if (PlayerSession.selectedIndex >= size) {
                                PlayerSession.selectedIndex = size - 1;
                            }
                            break dispatch;
                        }
                        case 615:
                        case 616:
                            this.readShopInfo();
                            break dispatch;
                        case 618:
                            this.readMapUpdate();
                            break dispatch;
                        case 619: {
                            // Mode 0 carries gold and exp only. Any other mode adds the exp cap
                            // and a level, and a higher level triggers levelUp before the new
                            // level is stored.
                            if (this.readByte() == 0) {
                                GameState.player.gold = this.readInt();
                                Player.expPoint = this.readInt();
                            } else {
                                GameState.player.gold = this.readInt();
                                Player.expMax = this.readInt();
                                Player.expPoint = this.readInt();
                                byte newLevel;
                                if ((newLevel = this.readByte()) > GameState.player.level) {
                                    GameState.player.levelUp();
                                }

                                GameState.player.level = newLevel;
                            }

                            GameState.layoutDirty = true;
                            break dispatch;
                        }
                        case 621:
                            // Argument order follows Java left-to-right evaluation: the int is
                            // read first, then the flag byte.
                            Player.updateStatus(this.readInt(), this.readByte() == 1);
                            ItemBox.refresh();
                            break dispatch;
                        case 622:
                            GameState.player.level = this.readByte();
                            Player.expPoint = this.readInt();
                            GameState.player.setExp(this.readInt());
                            GameState.player.setHp(this.readVarShort());
                            // The field order here is the wire layout. Reads that discard their
                            // value still advance past fields, so none of them can be removed.
                            GameState.isFull = this.readVarByte() != 0;
                            Player.hp = this.readInt();
                            Player.mp = this.readInt();
                            Player.atk = this.readInt();
                            Player.def = this.readInt();
                            GameState.player.currency = this.readInt();
                            this.readVarByte();
                            Player.faction = this.readVarByte();
                            this.readVarByte();
                            // A zero value marks the player dead, the same rule property 8 uses in
                            // command 624.
                            GameState.player.dead = this.readVarByte() == 0;
                            GameState.selectedIndex = (byte) this.readVarByte();
                            Player.str = this.readShortValue();
                            Player.intel = this.readShortValue();
                            Player.vit = this.readShortValue();
                            Player.luk = this.readShortValue();
                            Player.hit = this.readShortValue();
                            Player.dodge = this.readShortValue();
                            Player.expMax = this.readInt();
                            GameState.player.exp = this.readInt();
                            this.readInt();
                            GameState.player.title = this.readVarString();
                            GameState.player.guild = this.readVarString();
                            // A full status refresh empties the zone list, so later zone packets
                            // rebuild it.
                            MapZone.zones.removeAllElements();
                            GameState.refreshView = true;
                            GameState.needsRedraw = true;
                            break dispatch;
                        case 623:
                            GameState.player.setSkill(0, this.readVarShort());
                            GameState.player.setSkill(1, this.readVarShort());
                            GameState.player.setSkill(2, this.readVarShort());
                            GameState.player.setSkill(3, this.readVarShort());
                            // Slot 4 is a 32-bit int on the wire. Every other slot is a
                            // variable-length short.
                            GameState.player.setSkill(4, this.readInt());
                            GameState.player.setSkill(5, this.readVarShort());
                            GameState.player.setSkill(6, this.readVarShort());
                            GameState.player.setSkill(7, this.readVarShort());
                            GameState.player.setSkill(8, this.readVarShort());
                            GameState.player.setSkill(9, this.readVarShort());
                            GameState.player.setSkill(10, this.readVarShort());
                            GameState.player.setSkill(11, this.readVarShort());
                            GameState.player.setSkill(12, this.readVarShort());
                            GameState.player.setSkill(13, this.readVarShort());
                            GameState.player.setSkill(14, this.readVarShort());
                            break dispatch;
                        case 624: {
                            Player self = GameState.player;
                            // Applies one base property by id. Unknown ids are read and ignored,
                            // and the mode is still set to 3.
                            int propertyId = this.readVarByte();
                            int value = this.readInt();
                            switch (propertyId) {
                                case 3:
                                    // levelUp runs only when the level goes up, before the new
                                    // level is stored.
                                    if (value > self.level) {
                                        self.levelUp();
                                    }

                                    // The level is narrowed to a byte, so values above 127 wrap.
                                    self.level = (byte) value;
                                    new StringBuffer().append("CMD_SC_BASEPROPERTY_UPDATE Level=").append(value).toString();
                                    break;
                                case 5:
                                    // A positive exp value while in state 6 moves the player back
                                    // to action 0 first.
                                    if (value > 0 && GameState.player.state == 6) {
                                        GameState.player.setAction(0);
                                    }

                                    GameState.player.setExp(value);
                                    break;
                                case 6:
                                    GameState.player.setHp(value);
                                    break;
                                case 8:
                                    self.dead = value == 0;
                                    break;
                                case 12:
                                    GameState.isFull = value != 0;
                                    break;
                                case 13:
                                    Player.updateStatus(value, false);
                                    break;
                                case 15:
                                    self.stamina = value;
                                    break;
                                case 16:
                                    Player.lastSlot = value;
                                    break;
                                case 17:
                                    self.currency = value;
                                    break;
                                case 18:
                                    GameState.skillBar.setValue(value);
                                    break;
                                case 20:
                                    Player.faction = value;
                                    break;
                                case 37:
                                    GameState.selectedIndex = (byte) value;
                                    break;
                                case 46:
                                    Player.str = value;
                                    break;
                                case 48:
                                    Player.intel = value;
                                    break;
                                case 50:
                                    Player.vit = value;
                                    break;
                                case 51:
                                    Player.luk = value;
                                    break;
                                case 59:
                                    Player.atk = value;
                                    break;
                                case 66:
                                    Player.def = value;
                                    break;
                                case 80:
                                    Player.updateStatus(value, true);
                                    break;
                                case 129:
                                    Player.hit = value;
                                    break;
                                case 130:
                                    Player.dodge = value;
                                    break;
                                case 145:
                                    // Only this property checks for a missing player. The other
                                    // cases assume one exists.
                                    if (GameState.player != null) {
                                        GameState.player.rankValue = value;
                                    }
                                    break;
                                case 153:
                                    Player.crit = value;
                                    break;
                                default:
                                    break;
                            }

                            GameState.mode = 3;
                            new StringBuffer().append("CMD_SC_BASEPROPERTY_UPDATE ").append(propertyId).append("=").append(value).toString();
                            break dispatch;
                        }
                        case 627:
                            this.showPropertyChanges();
                            break dispatch;
                        // Only property 8, the dead flag, is applied to other characters. The
                        // packet is fully read even when the character is not found.
                        case 628: {
                            int propertyId = this.readVarByte();
                            int objectId = this.readInt();
                            int value = this.readInt();
                            CharacterIndex target;
                            if ((target = GameState.findCharacter(objectId)) != null) {
                                switch (propertyId) {
                                    case 8:
                                        target.dead = value == 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break dispatch;
                        }
                        // These bodies are read to keep the stream aligned and their values are
                        // discarded.
                        case 630:
                            this.readVarByte();
                            this.readInt();
                            break dispatch;
                        case 631:
                            this.readByte();
                            this.readInt();
                            this.readInt();
                            break dispatch;
                        case 632: {
                            short zoneId;
                            MapZone zone;
                            // A zone that cannot be found ends the command before the rest of the
                            // body is read. The buffer is discarded anyway.
                            if ((zone = MapZone.find(zoneId = this.readShortValue())) == null) {
                                new StringBuffer().append("CMD_SC_PERMISS_DATA_UPDATE mis==null id=").append(zoneId).toString();
                                break dispatch;
                            }

                            byte updateType;
                            // Type 0 fills slot 0 and re-adds the zone, then marks stats and
                            // permissions for redraw. Type 1 only updates the value.
                            if ((updateType = this.readByte()) == 0) {
                                zone.setSlot((byte) 0, this.readVarShort(), this.readVarByte(), true);
                                MapZone.add(zone);
                                GameState.statsDirty = true;
                                GameState.permsDirty = true;
                                break dispatch;
                            }

                            if (updateType == 1) {
                                zone.value = this.readVarShort();
                                zone.refresh();
                            }
                            break dispatch;
                        }
                        case 633:
                            this.removeItem();
                            break dispatch;
                        case 634:
                            this.handleLoginSuccess();
                            break dispatch;
                        case 640: {
                            int flag = this.readInt();
                            if (GameState.player != null) {
                                Player.selfFlag = flag;
                                if (Player.isDead()) {
                                    GameState.addMessage(GameState.text(1044));
                                } else if (Player.isAlive()) {
                                    GameState.addMessage(GameState.text(1045));
                                }
                            }
                            break dispatch;
                        }
                        case 769: {
                            byte channel = this.readByte();
                            // Arguments read in order: sender id, then name, then text, then a
                            // long. The channel byte was read first.
                            ChatLog.add(this.readInt(), channel, this.readVarString(), this.readVarShortString(), this.readLong());
                            ChatLog.setMode(ChatLog.mode, false);
                            // Channel 11 is handled as channel 7 when compared with the current
                            // chat mode.
                            if (channel == 11) {
                                channel = 7;
                            }

                            if (channel == ChatLog.mode) {
                                ++ChatLog.cursor;
                                // Moves the cursor forward by one and keeps it on the last line;
                                // with no lines it stays at 0.
                                if (ChatLog.lines == null) {
                                    ChatLog.cursor = 0;
                                } else if (ChatLog.cursor >= ChatLog.lines.length) {
                                    ChatLog.cursor = (byte) (ChatLog.lines.length - 1);
                                }
                            }

                            ChatLog.refresh();
                            break dispatch;
                        }
                        case 774:
                            this.readSpecialValue();
                            break dispatch;
                        case 801:
                            this.readPlayerValue();
                            break dispatch;
                        case 803:
                            this.readPlayerData();
                            break dispatch;
                        case 804:
                            this.handleCommand804();
                            break dispatch;
                        case 805: {
                            int leaderId;
                            // The leader id is stored before any lookup, so members added later by
                            // 807 can still be matched against it.
                            Player.teamLeaderId = leaderId = this.readInt();
                            new StringBuffer().append(GameState.text(1014)).append(leaderId).toString();
                            Player leader;
                            if ((leader = CharacterIndex.findPlayer(leaderId)) != null) {
                                leader.teamRole = 2;
                            }

                            Player member;
                            if ((member = CharacterIndex.findIn(GameState.teamMembers, leaderId)) != null) {
                                member.teamRole = 2;
                                new StringBuffer().append(GameState.text(1015)).append(member.name).toString();
                            }
                            break dispatch;
                        }
                        case 806: {
                            int reason;
                            // Reasons 5, 6 and 13 break up the team before their message is shown.
                            if ((reason = this.readVarByte()) == 5 || reason == 6 || reason == 13) {
                                Player.clearTeam();
                                if (GameState.player != null) {
                                    Player.lastSlot = -1;
                                }
                            }

                            switch (reason) {
                                case 1:
                                    GameState.showNotice(GameState.text(1016), true);
                                    break;
                                case 2:
                                    GameState.showNotice(GameState.text(882), true);
                                    break;
                                case 3:
                                    GameState.showNotice(GameState.text(1017), true);
                                    break;
                                case 4:
                                    GameState.showNotice(GameState.text(1018), true);
                                    break;
                                case 5:
                                    GameState.showNotice(GameState.text(1019), true);
                                    break;
                                case 6:
                                    GameState.showNotice(GameState.text(1020), true);
                                    break;
                                case 7:
                                    GameState.showTimedAlert(GameState.text(1021), 0, 1500);
                                    GameState.stopMoving();
                                    GameState.closePanels();
                                    break;
                                case 8:
                                    GameState.showPopup(new StringBuffer().append(GameState.text(879)).append(GameState.label(264)).toString());
                                    break;
                                case 9:
                                    GameState.showPopup(GameState.text(1022));
                                    break;
                                case 10:
                                    GameState.showPopup(GameState.text(881));
                                    break;
                                case 11:
                                    GameState.showPopup(GameState.text(1023));
                                    break;
                                case 12:
                                    GameState.showPopup(GameState.text(1024));
                                    break;
                                case 13:
                                    GameState.addMessage(GameState.text(1025));
                                    break;
                                default:
                                    break;
                            }

                            new StringBuffer().append("CMD_CS_TEAM_FAIL:").append(reason).toString();
                            break dispatch;
                        }
                        case 807: {
                            int teamId = this.readInt();
                            int memberId = this.readInt();
                            int typeAndGender;
                            // The low 7 bits hold the role type and bit 7 holds gender: 0x83 gives
                            // type 3 and gender 1.
                            int roleType = (typeAndGender = this.readVarByte()) & 0x7f;
                            int gender = typeAndGender >> 7;
                            int style = this.readVarByte();
                            int level = this.readVarByte();
                            int hairStyle = this.readVarByte();
                            int dressStyle = this.readVarByte();
                            String memberName = this.readVarString();
                            GameState.showNotice(new StringBuffer().append(memberName.trim()).append(GameState.lookup(0, 151)).toString(), true);
                            Player.lastSlot = teamId;
                            Player member;
                            // Members are reused by id, so a repeated join updates the entry
                            // rather than adding a duplicate.
                            if ((member = CharacterIndex.findIn(GameState.teamMembers, memberId)) == null) {
                                member = new Player();
                                GameState.teamMembers.addElement(member);
                            }

                            member.gender = (byte) gender;
                            member.init(memberName, memberId, (byte) roleType, (byte) style);
                            // Entries 4 and 5 in percents start full at 100 for a new member.
                            member.percents[4] = 100;
                            member.percents[5] = 100;
                            member.hairStyle = (byte) hairStyle;
                            member.dressStyle = (byte) dressStyle;
                            member.level = (byte) level;
                            member.teamFlag = 1;
                            member.setTeamMode(2);
                            Player.addTeamMember(memberId);
                            // A member whose id matches the stored leader id is marked as leader.
                            if (memberId == Player.teamLeaderId) {
                                member.teamRole = 2;
                            }

                            GameState.resetLogin();
                            new StringBuffer().append(GameState.text(1012)).append(memberName).toString();
                            break dispatch;
                        }
                        case 812:
                            this.readInt();
                            this.readByte();
                            break dispatch;
                        case 814:
                            this.handleCommand814();
                            break dispatch;
                        case 1073:
                            this.handleCommand1073();
                            break dispatch;
                        case 1075:
                            this.handleCommand1075();
                            break dispatch;
                        case 1079:
                            this.handleCommand1079();
                            break dispatch;
                        case 1081:
                            this.handleCommand1081();
                            break dispatch;
                        case 1082:
                            this.handleCommand1082();
                            break dispatch;
                        case 1083:
                            this.handleCommand1083();
                            break dispatch;
                        case 1084:
                            this.handleCommand1084();
                            break dispatch;
                        case 1085:
                            this.handleCommand1085();
                            break dispatch;
                        case 1089:
                            this.handleCommand1089();
                            break dispatch;
                        case 1093:
                            this.handleCommand1093();
                            break dispatch;
                        case 1096:
                            this.handleCommand1096();
                            break dispatch;
                        case 1501:
                        case 2502:
                        case 2507:
                        case 2508: {
                            GameState.clearDialog();
                            String raw;
                            // Only the text before the first "$" is shown.
                            String text = StringCodec.splitFirst(raw = this.readString(), "$");
                            // 2502 and 2507 go to the message line. 1501 and 2508 show a notice.
                            // Both 2507 and 2508 also write to chat channel 7.
                            if (this.command != 1501 && this.command != 2508) {
                                GameState.addMessage(text);
                                if (this.command == 2507) {
                                    ChatLog.add(0, 7, "", text, 0L);
                                }
                                break dispatch;
                            }

                            GameState.showNotice(text, true);
                            if (this.command == 2508) {
                                ChatLog.add(0, 7, "", text, 0L);
                            }
                            break dispatch;
                        }
                        case 2152: {
                            GameState.dialogId = this.readInt();
                            byte dialogType = this.readByte();
                            String first = "";
                            String second = "";
                            // The two strings are optional. They are read only when payload bytes
                            // remain before the frame's end.
                            if (this.readPos < this.bufferMark) {
                                first = this.readVarString();
                                second = this.readVarString();
                            }

                            MessageBox.show(dialogType, first, second);
                            GameState.clearDialog();
                            break dispatch;
                        }
                        case 2154: {
                            GameState.dialogId = this.readInt();
                            String title = this.readVarString();
                            int optionCount;
                            // A count of 0 opens nothing. The length check below is always true
                            // once count is above 0.
                            if ((optionCount = this.readVarByte()) > 0) {
                                String[] options = new String[optionCount];
                                for (int i = 0; i < optionCount; i++) {
                                    options[i] = this.readVarString();
                                }

                                if (options.length > 0) {
                                    GameState.clearDialog();
                                    MessageBox.showList((byte) 51, 0, title, "", options);
                                }
                            }
                            break dispatch;
                        }
                        case 2200:
                            this.handleCommand2200();
                            break dispatch;
                        case 2202:
                            this.handleCommand2202();
                            break dispatch;
                        case 2203:
                            this.handleCommand2203();
                            break dispatch;
                        case 2251:
                            this.handleCommand2251();
                            break dispatch;
                        case 2252:
                            this.handleCommand2252();
                            break dispatch;
                        case 2254:
                            this.handleCommand2254();
                            break dispatch;
                        case 2281: {
                            int menuId = this.readInt();
                            int menuSub = this.readInt();
                            byte count = this.readByte();
                            GameState.menuId = menuId;
                            GameState.menuSub = menuSub;
                            // The count is a signed byte, so a count above 127 is negative and the
                            // array allocation throws. The whole frame is then dropped.
                            GameState.menuValues = new int[count];
                            GameState.menuTexts = new String[count];

                            for (int i = 0; i < count; ++i) {
                                GameState.menuValues[i] = this.readInt();
                                GameState.menuTexts[i] = this.readString();
                            }

                            GameState.clearDialog();
                            GameState.refreshMenu();
                            break dispatch;
                        }
                        case 2283: {
                            GameState.listType = this.readVarByte();
                            GameState.listTitle = this.readString();
                            byte textCount;
                            // When the title count is exactly 4, each entry carries an extra flag
                            // int; otherwise the flag is -1.
                            GameState.listTexts = new String[textCount = this.readByte()];

                            for (int i = 0; i < textCount; ++i) {
                                GameState.listTexts[i] = this.readString();
                            }

                            byte entryCount;
                            GameState.listCount = entryCount = this.readByte();
                            // The varbyte reads 255 as a value here, not -1. That type selects the
                            // timed layout: time, id and value.
                            if (GameState.listType == 255) {
                                GameState.listTimes = new long[entryCount];
                                GameState.listIds = new short[entryCount];
                                GameState.listValues = new int[entryCount];

                                for (int i = 0; i < entryCount; ++i) {
                                    GameState.listTimes[i] = this.readUnsignedInt();
                                    GameState.listIds[i] = this.readShortValue();
                                    GameState.listValues[i] = this.readInt();
                                }
                            } else {
                                GameState.listNames = new String[entryCount];
                                GameState.listKeys = new int[entryCount];
                                GameState.listLevels = new int[entryCount];
                                GameState.listFlags = new int[entryCount];

                                for (int i = 0; i < entryCount; ++i) {
                                    GameState.listKeys[i] = this.readInt();
                                    GameState.listNames[i] = this.readString();
                                    GameState.listLevels[i] = this.readInt();
                                    if (textCount == 4) {
                                        GameState.listFlags[i] = this.readInt();
                                    } else {
                                        GameState.listFlags[i] = -1;
                                    }
                                }
                            }

                            GameState.refreshList();
                            break dispatch;
                        }
                        case 2284:
                            this.handleCommand2284();
                            break dispatch;
                        case 2285:
                            this.handleCommand2285();
                            break dispatch;
                        case 2286:
                            this.handleCommand2286();
                            break dispatch;
                        case 2302:
                            this.readAccess();
                            break dispatch;
                        case 2304:
                            this.readGameInit();
                            break dispatch;
                        case 2305:
                            this.readTeamSides();
                            break dispatch;
                        case 2306:
                            this.readLoginResult();
                            break dispatch;
                        case 2307:
                            this.readNotice();
                            break dispatch;
                        case 2308:
                            this.readPlayerUpdate();
                            break dispatch;
                        case 2350: {
                            byte count = this.readByte();
                            // Rebuilds the bag in the order the server sends. Each (slot, amount)
                            // pair moves that item to position i, then the bag is cleared and
                            // refilled.
                            ItemBox box = ItemBox.getBox((byte) 0, false, 0);
                            ItemBox sorted;
                            (sorted = new ItemBox(0, box.slots, 0)).setBounds(5, 8, 294, 127);
                            for (int i = 0; i < count; i++) {
                                byte slot = this.readByte();
                                byte amount = this.readByte();
                                Item2 item;
                                (item = box.getItem(slot)).slot = (byte) i;
                                item.count = (short) amount;
                                sorted.setItem(item, i);
                            }

                            box.clearItems();
                            // The batch flag stays set only while the box is refilled. An
                            // exception here would leave it set.
                            ItemBox.batchUpdate = true;
                            for (int i = 0; i < count; i++) {
                                box.setItem(sorted.getItem(i), i);
                            }

                            ItemBox.refresh();
                            ItemBox.batchUpdate = false;
                            GameState.showNotice(GameState.text(1006), true);
                            break dispatch;
                        }
                        case 2351: {
                            byte count = this.readByte();
                            ItemBox box = ItemBox.getBox((byte) 2, false, 0);
                            ItemBox sorted = new ItemBox(0, box.slots, 7);
                            for (int i = 0; i < count; i++) {
                                byte slot = this.readByte();
                                byte amount = this.readByte();
                                Item2 item;
                                (item = box.getItem(slot)).slot = (byte) i;
                                item.count = (short) amount;
                                sorted.setItem(item, i);
                            }

                            box.clearItems();
                            ItemBox.batchUpdate = true;
                            for (int i = 0; i < count; i++) {
                                box.setItem(sorted.getItem(i), i);
                            }

                            ItemBox.refresh();
                            ItemBox.batchUpdate = false;
                            GameState.showNotice(GameState.text(1005), true);
                            break dispatch;
                        }
                        case 2401: {
                            String message = "";
                            switch (this.readByte()) {
                                case 0:
                                    message = GameState.text(1001);
                                    Board.reset();
                                    ChatLog.clear();
                                    GameState.clearAll();
                                    break;
                                case 1:
                                    message = GameState.text(1002);
                                    break;
                                case 2:
                                    message = GameState.text(1003);
                                    break;
                                case 3:
                                    message = GameState.text(1004);
                                    break;
                                default:
                                    break;
                            }

                            GameState.addMessage(message);
                            GameState.clearDialog();
                            break dispatch;
                        }
                        case 2402:
                            Board.enabled = true;
                            ActionManager.startAction(7, 0, 0);
                            GameState.text(1000);
                            break dispatch;
                        case 2403:
                        case 2404:
                        case 2414: {
                            // 2414 keeps the board enabled; the other two turn it off. Only 2404
                            // and 2414 open a menu.
                            if (this.command != 2414) {
                                Board.enabled = false;
                            }

                            Board.entries = new Vector();
                            byte count = this.readByte();

                            for (byte i = 0; i < count; ++i) {
                                int entryId = this.readInt();
                                // An entry is stored as "id^rank^title^author^state". Rows whose
                                // title or author contains "^" are skipped so the split stays at
                                // five fields.
                                String idText = new StringBuffer().append("").append(entryId).toString();
                                String withRank = new StringBuffer().append(idText).append("^").append(this.readInt()).toString();
                                String title = this.readVarString();
                                String author = this.readVarString();
                                byte state = this.readByte();
                                if (title.indexOf("^") == -1 && author.indexOf("^") == -1) {
                                    String withTitle = new StringBuffer().append(withRank).append("^").append(title).toString();
                                    String withAuthor = new StringBuffer().append(withTitle).append("^").append(author).toString();
                                    String entry = new StringBuffer().append(withAuthor).append("^").append(state).toString();
                                    Board.entries.addElement(entry);
                                }
                            }

                            // Sorts every entry using key 4, the state field. An empty list gives
                            // an upper bound of -1.
                            StringCodec.sortVector(Board.entries, 0, Board.entries.size() - 1, 4);
                            if (this.command == 2404) {
                                GameState.openMenu(64);
                            } else if (this.command == 2414) {
                                GameState.openMenu(79);
                            }

                            GameState.clearDialog();
                            break dispatch;
                        }
                        case 2405: {
                            Board.id = this.readInt();
                            Board.rank = this.readInt();
                            Board.title = this.readVarString();
                            String tag = this.readVarShortString();
                            Board.tag = new StringBuffer().append("^x").append(tag).append("^t").toString();
                            Board.time = this.readInt();
                            Board.hits = this.readInt();
                            Board.size = this.readLong();
                            // A positive flag means an item record follows. It is parsed from the
                            // current read position without moving readPos.
                            if ((Board.flag = this.readByte()) > 0) {
                                Board.cache = Item2.parse(new ByteReader(this.dataBuffer, this.readPos));
                            }

                            // Asks for the detail of the board just read, as command 2412 with the
                            // board id, through the global handler, which must not be null.
                            PacketHandler packets = GameState.packets;
                            int boardId = Board.id;
                            packets.writeHeader((short) 2412);
                            packets.writeInt(boardId);
                            packets.send();
                            GameState.setFlag(65);
                            GameState.clearDialog();
                            break dispatch;
                        }
                        case 2408:
                            switch (this.readByte()) {
                                case 1: {
                                    String[] fields;
                                    // Parses the state field only as a check: a non-numeric value
                                    // throws and the change is dropped. The entry's state is then
                                    // reset to 0.
                                    Byte.parseByte((fields = StringCodec.split((String) Board.entries.elementAt(Board.selected), "^", 5))[4]);
                                    fields[4] = "0";
                                    Board.entries.setElementAt(StringCodec.join(fields), Board.selected);
                                    Board.time = 0;
                                    Board.hits = 0;
                                    Board.cache = null;
                                    Board.flag = 0;
                                    GameState.addMessage(GameState.text(998));
                                    break;
                                }
                                case 2:
                                    GameState.addMessage(GameState.text(999));
                                    break;
                                default:
                                    break;
                            }

                            GameState.clearDialog();
                            break dispatch;
                        case 2409:
                            if (GameState.isEnabled(65)) {
                                GameState.clearAll();
                            }

                            // This relies on Board.selectedIndex() pointing at an existing entry.
                            Board.entries.removeElementAt(Board.selectedIndex());
                            Board.clearSelection();
                            GameState.addMessage(GameState.text(997));
                            GameState.clearDialog();
                            break dispatch;
                        case 2411:
                            Board.entries.removeAllElements();
                            GameState.addMessage(GameState.text(996));
                            GameState.clearDialog();
                            break dispatch;
                        case 2501: {
                            Item2 item;
                            // Parses the item in place. A null owner means the detail is missing,
                            // so it is requested once and the owner is set to "" to stop a second
                            // request.
                            ItemBox.selectedItem = item = Item2.parse(new ByteReader(this.dataBuffer, this.readPos));
                            if (item.owner == null) {
                                ItemBox.selectedSlot = item.itemId;
                                item.owner = "";
                                GameState.packets.requestItemDetail(item.itemId);
                            }

                            ItemBox.open(false, null, null);
                            GameState.clearDialog();
                            ChatLog.tab = 3;
                            break dispatch;
                        }
                        case 2503: {
                            ListDialog.clear();
                            ListDialog.title = this.readVarString();
                            ListDialog.subtitle = this.readVarString();
                            ListDialog.index = this.readInt();
                            int headerId = this.readInt();
                            byte columnCount;
                            String[] headers = new String[columnCount = this.readByte()];
                            int[] widths = new int[columnCount];

                            for (int col = 0; col < columnCount; ++col) {
                                headers[col] = this.readVarString();
                                widths[col] = this.readByte();
                            }

                            byte menuCount;
                            if ((menuCount = this.readByte()) > 0) {
                                // The menu gets one extra entry holding a fixed closing label with
                                // level 0.
                                ListDialog.levels = new int[menuCount + 1];
                                ListDialog.labels = new String[menuCount + 1];

                                for (int i = 0; i < menuCount; ++i) {
                                    ListDialog.labels[i] = this.readVarString();
                                    ListDialog.levels[i] = this.readInt();
                                }

                                ListDialog.labels[menuCount] = GameState.text(718);
                                ListDialog.levels[menuCount] = 0;
                            }

                            byte rowCount = this.readByte();
                            ListDialog.setColumns(headers, widths, headerId);

                            for (int row = 0; row < rowCount; ++row) {
                                int rowId = this.readInt();
                                String[] cells = new String[columnCount];

                                for (int col = 0; col < columnCount; ++col) {
                                    cells[col] = this.readVarString();
                                }

                                ListDialog.add(cells, rowId);
                            }

                            ListDialog.selected = this.readInt();
                            int position;
                            // Position is 1-based and clamped to at least 1. With 5 per page,
                            // position 7 gives row 1, column 1.
                            if ((position = this.readInt()) <= 1) {
                                position = 1;
                            }

                            if (menuCount == 0) {
                                new StringBuffer().append("LISTBOX_DIALOG MENU IS NULL").append(ListDialog.selected).toString();
                            }

                            GameState.openMenu(56);
                            // A page size of 0 would divide by zero, so the grid position is left
                            // unchanged.
                            if (GameState.listPerPage != 0) {
                                GameState.listCol = (position - 1) % GameState.listPerPage;
                                GameState.listRow = (position - 1) / GameState.listPerPage;
                            }

                            ListDialog.show();
                            GameState.clearDialog();
                            break dispatch;
                        }
                        case 2505: {
                            // Only one view is updated: the list dialog when state 56 is enabled,
                            // otherwise the menu when 59 is enabled.
                            if (GameState.isEnabled(56)) {
                                ListRow row;
                                if ((row = ListDialog.findRow(this.readInt())) != null) {
                                    row.note = this.readVarShortString();
                                }
                                break dispatch;
                            }

                            MenuEntry entry;
                            if (GameState.isEnabled(59) && (entry = MenuEntry.find(this.readInt())) != null) {
                                entry.text = this.readVarShortString();
                            }
                            break dispatch;
                        }
                        case 2506:
                            if (GameState.isEnabled(56)) {
                                ListRow row;
                                if ((row = ListDialog.findRow(this.readInt())) != null) {
                                    // The row must have at least columnCount cells. The subtitle
                                    // byte is read only when the row lookup ran.
                                    for (int col = 0; col < ListDialog.columnCount; col++) {
                                        row.cells[col] = this.readVarString();
                                    }
                                }

                                if (this.readByte() == 1) {
                                    ListDialog.subtitle = this.readVarString();
                                }
                            }
                            break dispatch;
                        case 2509:
                            this.readDamageEvent();
                            break dispatch;
                        case 2702: {
                            byte group = this.readByte();
                            byte count = this.readByte();
                            for (int i = 0; i < count; i++) {
                                short packed;
                                // Each short packs two bytes: the high byte comes first, then the
                                // low byte. 0x0203 gives 2 and 3.
                                DialogData.add(group, (packed = this.readShortValue()) >> 8 & 0xff, packed & 0xff);
                            }

                            ScreenManager.switchTo(true, 3);
                            DialogData.reset();
                            break dispatch;
                        }
                        case 2706: {
                            byte count;
                            // A negative count throws on allocation and the frame is dropped.
                            DialogData.flags = new byte[count = this.readByte()];

                            for (int i = 0; i < count; ++i) {
                                DialogData.flags[i] = this.readByte();
                            }

                            ScreenManager.switchTo(true, 4);
                            break dispatch;
                        }
                        case 2800:
                            this.readInt();
                            GameState.player.title = this.readVarString();
                            GameState.player.guild = this.readVarString();
                            GameState.clearDialog();
                            break dispatch;
                        case 2903: {
                            Item2 item;
                            ItemBox.selectedItem = item = Item2.parse(new ByteReader(this.dataBuffer, this.readPos));
                            ItemBox.open(false, null, null);
                            if (item.owner == null) {
                                item.owner = "";
                                GameState.packets.requestItemDetail(item.itemId);
                            }

                            GameState.clearDialog();
                            // Unlike 2501, the box opens before the detail request is sent.
                            Account.state = 4;
                            break dispatch;
                        }
                        case 2904:
                            this.readBankData();
                            break dispatch;
                        case 3002:
                            this.readMapLoad();
                            break dispatch;
                        case 3004:
                            this.readServerInfo();
                            break dispatch;
                        default:
                            handled = false;
                            break dispatch;
                    }

                    // Commands that leave the switch without a labeled break end with a server timestamp.
                    int sentTime = this.readInt();
                    int now;
                    int delay;
                    // Round-trip delay is the local clock, truncated to int, minus the echoed send
                    // time. A negative result from clock skew or wraparound is clamped to 0, so
                    // 500 - 700 gives 0 rather than -200.
                    if ((delay = (now = (int) GameState.now()) - sentTime) < 0) {
                        delay = 0;
                    }

                    GameState.latency = delay;
                }

                // Commands not in the switch go to processPacket. The frame counts as unknown only
                // when both paths reject it.
                boolean known = handled;
                if (!handled) {
                    known = this.processPacket();
                }

                if (!known) {
                    new StringBuffer().append("ill-cmd: ").append(this.command).toString();
                }

                // The frame is released only after a full parse. The loop then pulls the next
                // frame, so one call drains every frame that is queued.
                this.dataBuffer = null;
                this.readPos = 0;
            } catch (Exception ex) {
                new StringBuffer().append("ParseData error!").append(this.command).toString();
                ex.printStackTrace();
                new StringBuffer().append("PasDatErr!").append(this.command).append("").append(ex.toString()).toString();
                this.readPos = 0;
                // Returning true here ends the receive loop even when more frames are waiting in
                // the connection.
                return true;
            }
        }

        return false;
    }
}
