import java.util.Hashtable;
import java.util.Vector;

public final class PacketHandler {
    public static int status = 0;
    private static int bitPosition = 0;
    public static Vector messageQueue = new Vector<>();
    public long startTime = GameState.now();

    private byte[] data = null;
    private int position = 0;
    private int limit = 0;
    private int mark = 0;
    private byte lastResult;
    public static boolean connected;

    private void handleMapChange() {
        byte result;
        if ((result = readByte()) == 1) {
            GameState.resetState();
            short mapID = readShort();
            short cooX = readShort();
            short cooY = readShort();
            byte maxeff = readByte();
            GameState.enterMap(mapID, cooX, cooY);
            for (int i = 0; i < maxeff; i++) {
                short objectId = readShort();
                GameState.mapObjectIds.addElement(new Integer(objectId));
            }
            GameState.mapChanged = true;
            GameState.onMapEntered();
        } else if (result == 0) {
            GameState.resetState();
            GameState.resetMap();
            short cooX = readShort();
            short cooY = readShort();
            Player.stopMoving();
            GameState.setPosition(GameState.currentMap, cooX, cooY);
        }
        Player.moveState = 1;
    }

    private void handleLineRefresh() {
        ClientState.setScreen(18);
        GameState.lineCount = readByte();
        if (ItemNames.entries.length < GameState.lineCount) {
            new StringBuffer().append("CMD_CS_LINE_REFRESH ERROR CGame.s_MaxLines = ").append(GameState.lineCount).toString();
        } else {
            GameState.lineStates = new byte[GameState.lineCount];

            for (byte i = 0; i < GameState.lineCount; i++) {
                GameState.lineStates[i] = (byte) readInt();
            }

            ClientState.scrollIndex = 0;
            ClientState.setScreen(19);
            ClientState.busy = false;
            GameState.refresh();
        }
    }

    private void handleCharacterList() {
        GameState.beginUpdate();
        byte totalChar = readByte();
        readInt();
        (new StringBuffer()).append(GameState.text(1046)).append(totalChar).toString();
        for (int i = 0; i < 3; i++) {
            ClientState.characters[i].id = -1;
            ClientState.characters[i].name = null;
        }
        byte selected = -1;
        for (int i = 0; i < totalChar; i++) {
            byte slot = readByte();
            ClientState.characterOrder[i] = i;
            String name = readFixed33String(0, 33);
            byte faction = readByte();
            skipByte(1);
            int roleId = readInt();
            int sex = readInt();
            int headId = readInt();
            int vocation = readInt();
            int hairId = readInt();
            Player pc = new Player();
            pc.isPreview = true;
            pc.init(name, roleId, (byte) sex, (byte) vocation);
            pc.head = (byte) headId;
            pc.hair = (byte) hairId;
            pc.faction = faction;
            applyAttributes(pc, true);
            pc.title = readVarString();
            if (slot < 0 || slot >= ClientState.characters.length
                    || ClientState.characters[slot].name != null) {
                for (int free = 0; free < 3; free++) {
                    if (ClientState.characters[free].name == null) {
                        pc.slot = (byte) free;
                    }
                }
            } else {
                pc.slot = slot;
            }
            if (roleId == Preferences.values[1]) {
                selected = pc.slot;
            }
            ClientState.characters[pc.slot] = pc;
            (new StringBuffer()).append(GameState.text(1047)).append(pc.name).toString();
        }
        if (GameState.autoLogin && selected >= 0) {
            ClientState.selectCharacter(ClientState.characters[selected], -1);
            GameState.autoLogin = false;
            return;
        }
        if (GameState.autoLogin)
            GameState.autoLogin = false;
        if (GameState.getState() == 22 || GameState.getState() == 11) {
            GameState.clearState();
            GameState.resetScene();
        }
        GameState.setState(10);
        ClientState.setScreen(0);
        ClientState.cursor = 0;
        ClientState.listReady = true;
        GameState.resetState();
        GameState.refresh();
    }

    private void handleCharacterResult() {
        this.lastResult = readByte();
        if ((byte) 1 == lastResult) {
            byte slot = readByte();
            String name = readFixed33String(0, 33);
            byte faction = readByte();
            skipByte(1);
            int roleId = readInt();
            int sex = readInt();
            int headId = readInt();
            int vocation = readInt();
            int hairId = readInt();
            Player pc = new Player();
            pc.isPreview = true;
            pc.init(name, roleId, (byte) sex, (byte) vocation);
            applyAttributes(pc, true);
            pc.head = (byte) headId;
            pc.hair = (byte) hairId;
            pc.faction = faction;
            if (slot >= 0 && slot < ClientState.characters.length
                    && ClientState.characters[slot].name == null) {
                pc.slot = slot;
            } else {
                for (int free = 0; free < 3; free++) {
                    if (ClientState.characters[free].name == null) {
                        pc.slot = (byte) free;
                    }
                }
            }
            ClientState.characters[pc.slot] = pc;
            ClientState.selectCharacter(pc, -1);
        } else {
            ClientState.setScreen(5);
            ClientState.reset();
            if ((byte) 3 == lastResult) {
                GameState.showMessage(GameState.errorText(40));
            } else if ((byte) 9 == lastResult) {
                GameState.showMessage(GameState.text(907));
            }
            new StringBuffer().append("del or creat char fail").append(lastResult)
                    .toString();
            GameState.refresh();
        }
    }

    private void handlePlayerMoney() {
        int value = readInt();
        GameState.hero.money = value;
    }

    private static void showNotice() {
        GameState.showMessage(GameState.text(1048));
    }

    private void handleLogin() {
        GameState.servers.removeAllElements();
        GameState.extraServers.removeAllElements();
        int result;
        if ((result = readUnsignedByte()) == 2) {
            GameState.showMessage(GameState.text(1053));
        } else if (3 == result) {
            GameState.showMessage(GameState.text(1054));
        } else if (6 == result) {
            int code = readInt();
            GameState.showMessage(new StringBuffer()
                    .append(GameState.text(1055)).append(code).toString());
        } else if (7 == result) {
            GameState.showMessage(GameState.text(1056));
        } else if (15 == result) {
            GameState.showMessage(GameState.text(1057));
        } else if (10 == result) {
            // no message for this result
        } else if (19 == result) {
            readInt();
            readUnsignedByte();
            String string = readVarString();
            if (string.length() > 0)
                GameState.showMessage(string);
            else
                GameState.showMessage(GameState.text(1058));
        } else if (16 == result) {
            MessageBox.show((byte) 3, GameState.text(1059),
                    GameState.text(1059));
        } else if (17 == result) {
            GameState.showMessage(GameState.text(1060));
        } else if (18 == result) {
            GameState.showMessage(GameState.text(1061));
        } else if (20 == result) {
            GameState.showMessage(GameState.text(1062));
        } else if (1 == result) {
            int userId = readInt();
            GameState.userId = userId;
            GameState.loginServerId = readUnsignedByte();
            GameState.loginKey = readStringFixed(0, readInt());
            (new StringBuffer()).append("LoginServerId=").append(GameState.loginServerId)
                    .append(" LoginKey=").append(GameState.loginKey).toString();
            int serverCount;
            if ((serverCount = readUnsignedByte()) == 0) {
                GameState.refresh();
                GameState.showMessage(GameState.text(1063));
                return;
            }
            for (int i = 0; i < serverCount; i++) {
                ServerEntry se = new ServerEntry();
                se.id = readInt();
                se.name = readVarString();
                se.host = readVarString();
                se.port = readUnsignedShort();
                se.backupHost = readVarString();
                se.backupPort = readUnsignedShort();
                se.status = readByte();
                byte closedFlag = readByte();
                se.closed = closedFlag == 1;
                if (se.id == ClientState.lastServerId
                        && (byte) 0 == closedFlag) {
                    ServerEntry current = new ServerEntry();
                    current.id = se.id;
                    current.name = (new StringBuffer())
                            .append(GameState.text(1064))
                            .append(se.name).toString();
                    current.host = se.host;
                    current.port = se.port;
                    current.backupHost = se.backupHost;
                    current.backupPort = se.backupPort;
                    current.status = se.status;
                    GameState.servers.insertElementAt(null,
                            0);
                    GameState.servers.insertElementAt(current,
                            0);
                }
                if ((byte) 0 == closedFlag)
                    GameState.servers.addElement(se);
                else if ((byte) 1 == closedFlag)
                    GameState.extraServers.addElement(se);
            }
            if (GameState.loginDialog != null)
                GameState.loginDialog.close();
            GameState.loginDialog = null;
            CharacterIndex.dialog = new Dialog(CharacterIndex.width(21), CharacterIndex.height(21));
            CharacterIndex.dialog.modal = true;
            ClientState.pendingServer = null;
            ClientState.setScreen(4);
            ClientState.userId = userId;
            ClientState.busy = false;
            GameState.loginAttempts = 0;
            if (GameState.relogin) {
                ClientState.setLoading(false);
                ClientState.connectServer(ClientState.savedServer);
                ClientState.savedServer = null;
                GameState.hero = null;
                GameState.relogin = false;
                return;
            }
            if (GameState.autoLogin) {
                ClientState.serverIndex = 0;
                ServerEntry se;
                if (!((se = ClientState
                        .findServer(ClientState.lastServerId)) == null || se.isFull() || se.closed)) {
                    ClientState.setLoading(false);
                    ClientState.connectServer(se);
                    return;
                }
                GameState.setState(10);
                ClientState.setScreen(13);
            } else if (!GameState.autoLogin) {
                ClientState.serverIndex = 0;
                for (int i = 0; i < GameState.servers
                        .size(); i++) {
                    ServerEntry se;
                    if ((se = (ServerEntry) GameState.servers
                            .elementAt(i)) != null
                            && se.id == ClientState.lastServerId) {
                        ClientState.serverIndex = i;
                        break;
                    }
                }
                GameState.setState(10);
                ClientState.setScreen(13);
            } else
                ClientState.showServerList();
        } else
            GameState.showMessage(GameState.text(1065));
        GameState.refresh();
        disconnect();
    }

    private void handleBoxUpdate() {
        byte boxtype = readByte();
        int itemId = readUnsignedShort();
        byte fromPos = readByte();
        byte toPos = readByte();
        ItemBox box = ItemBox.get(boxtype, false, 0);

        Item item = GameState.bag.findById(itemId);
        if (box != null)
            box.moveItem(fromPos, toPos);
        if (GameState.hasPendingAction()) {
            GameState.refresh();
            GameState.pendingRequest = 0;
        }
        if (box == GameState.bag && item != null) {
            int infotype = item.type;
            if (infotype == 512 || infotype == 1024)
                GameState.refreshBox(boxtype);
            if (GameState.bag.itemCount() > 3)
                GameState.showTip(21);
        }
        ItemBox.refreshAll();
    }

    private void handleItemAttributes() {
        byte boxtype;
        ItemBox box = ItemBox.get(boxtype = readByte(), false, 0);

        short itemId = readShort();

        byte bodyidx = readByte();
        Item item;
        if ((item = box.getItem(bodyidx)) == null) {
            new StringBuffer().append("updating the attrib of goods has error  definition id ").append(itemId).append(GameState.text(1083)).append(bodyidx).toString();
        } else {
            byte count = readByte();

            for (int i = 0; i < count; i++) {
                byte flags = readByte();
                bitPosition = 0;
                byte group = (byte) extractBits((long) flags, 2);
                byte attr = (byte) extractBits((long) flags, 6);
                int value = readInt();
                if (attr < 15) {
                    if (item.attributes == null)
                        item.attributes = new int[5][];
                    if (item.attributes[group] == null)
                        item.attributes[group] = new int[15];
                    item.attributes[group][attr] = value;
                } else if (attr == (byte) 15) {
                    new StringBuffer().append("update the item num to ").append(value).append(" itemName : ").append(item.name).append(" itemPos : ").append(item.position).toString();
                    item.count = (short) value;
                    if (box == GameState.bag) {
                        GameConfig.markDirty(itemId);
                        QuickBar.update(item.id, GameState.bag.countOf(item.id));
                    }
                    GameState.onBoxChanged(boxtype);
                } else if (attr == (byte) 16)
                    item.durability = (short) value;
                else if (attr == (byte) 17) {
                    item.maxDurability = (short) value;
                    if (boxtype == 1)
                        GameState.equipment.refreshStats();
                } else if (attr == (byte) 18) {
                    item.strength = (byte) value;
                    new StringBuffer().append(item.name).append("strong =").append(item.strength).toString();
                } else if (attr == (byte) 19) {
                    item.bind = (byte) value;
                    new StringBuffer().append(item.name).append("bind =").append(item.bind).toString();
                } else if (attr == (byte) 20) {
                    item.freeValue = value;
                    new StringBuffer().append(item.name).append("free value of record").append(item.freeValue).toString();
                }
            }
            ItemBox.refreshAll();
        }
    }

    private void handleEquipSwap() {
        ItemBox.refreshAll();
        byte action = readByte();
        byte result = readByte();
        if ((byte) 0 == action) {
            if ((byte) 1 == result) {
                GameState.showMessage(GameState.text(1084));
                return;
            }
            if ((byte) 2 == result) {
                GameState.showMessage(GameState.text(1085));
                return;
            }
            if ((byte) 0 == result) {
                readShort();

                byte bagPos = readByte();
                byte equipPos = readByte();
                short swappedId = readShort();

                byte newBagPos = readByte();
                Item equipped = GameState.equipment.getItem(equipPos);
                Item item = GameState.bag.getItem(bagPos);
                GameState.bag.removeItem((int) bagPos);
                if (swappedId > 0)
                    GameState.equipment.removeItem((int) equipPos);
                item.position = equipPos;
                GameState.equipment.putItem(item, equipPos);
                if (swappedId > 0 && equipped != null) {
                    equipped.position = newBagPos;
                    GameState.bag.putItem(equipped, equipped.position);
                }
            }
        } else if ((byte) 1 == action) {
            if ((byte) 3 == result)
                GameState.showMessage(GameState.text(898));
            else if ((byte) 0 == result) {
                readShort();

                byte equipPos = readByte();
                byte bagPos = readByte();

                Item item = GameState.equipment.getItem(equipPos);
                GameState.equipment.removeItem((int) equipPos);
                item.position = bagPos;
                GameState.bag.putItem(item, bagPos);
            }
        }
        GameState.pendingRequest = 0;
    }

    private void handleStoredMoney() {
        readByte();
        ItemBox.storedMoney = readInt();
        ItemBox.refreshAll();
    }

    private void handleTradeMoney() {
        if (ItemBox.mode != 0 && ItemBox.mode != 1 && ItemBox.mode != 2)
            ItemBox.tradeMoney = readInt();
    }

    private void handleItemExtendAttributes() {
        ItemBox box = ItemBox.get(readByte(), false, 0);
        short itemId = readShort();

        byte bodyidx = readByte();
        Item item;
        if ((item = box.getItem(bodyidx)) == null) {
            new StringBuffer().append("updating goods extend attrib has error  definite id").append(itemId).append(GameState.text(1083)).append(bodyidx).toString();
        } else {
            byte count = readByte();
            item.extAttributes = new int[Math.max(0, (int) count)];
            for (int i = 0; i < count; i++) {
                int value = readInt();
                item.extAttributes[i] = value;
            }
        }
    }

    private void handleObjectVisibility() {
        long objectId = readUnsignedInt();
        boolean bool = false;
        byte hiddenFlag = readByte();
        CharacterIndex actor;

        for (int k = 0; k < CharacterIndex.entities.size(); k++) {
            if ((actor = (Actor) CharacterIndex.entities.elementAt(k)) != null) {
                if (objectId == actor.id) {
                    bool = true;
                    actor.hidden = hiddenFlag == 1;
                    if (actor.hidden && Player.target == actor)
                        Player.target = null;
                    break;
                }
            }
        }
        if (!bool) {
            requestObjectFull((int) objectId);
        }
    }

    private void handleTeamInfo() {
        Player.clearTeam();
        byte pl_count = readByte();
        Player.teamId = readShort();
        int leader_id = Player.leaderId = readInt();
        for (int k = 0; k < pl_count; k++) {
            int id = readInt();
            int level = readUnsignedByte();
            int type = level >> 7;
            level &= 127;
            int aura = readUnsignedByte();
            int headId = readUnsignedByte();
            int x_parm = readUnsignedByte();
            int y_parm = readUnsignedByte();
            String playername = readVarString();
            Player p;
            if ((p = CharacterIndex.find(GameState.teamMembers, id)) == null) {
                p = new Player();
                GameState.teamMembers.addElement(p);
            }
            p.faction = (byte) type;
            p.init(playername, id, (byte) level, (byte) aura);
            p.setRelation(2);
            Player.markTeamMember(id);
            p.stats[4] = 100;
            p.stats[5] = 100;
            p.tileX = (byte) x_parm;
            p.tileY = (byte) y_parm;
            p.head = (byte) headId;
            p.teamState = 1;
            if (id == leader_id) {
                p.teamRole = 2;
                if (leader_id == GameState.hero.id) {
                    GameState.hero.teamRole = 2;
                }
            }
        }
        new StringBuffer().append("ting infornation of team : number of person").append(pl_count).toString();
        GameState.refresh();
    }

    private void handleBoxMessage() {
        String stringdata = readString();
        if (GameState.isScreen(47)) {
            ItemBox.showText(stringdata, 20);
        }
        GameState.refresh();
    }

    private void handleBoxQuestion() {
        String answer = readString();

        ItemBox.questionType = readByte();
        if (GameState.isScreen(47)) {
            ItemBox.showText(answer, 22);
        }
        GameState.refresh();
    }

    private void handleTradeWindow() {
        byte key = readByte();
        ItemBox.tradeState = readByte();
        if (key == 0) {
            ItemBox.tradeType = readByte();
            GameState.shopTitle = readString();
            ItemBox.ownerName = readString();
            ItemBox.shopName = readString();
            GameState.tradeBox = new ItemBox(2, 7, 0);
            GameState.tradeBox.init();
            GameState.tradeBox.open();
        }
        byte slotCount = readByte();
        for (int i = 0; i < 7; i++) {
            ItemBox.slotIds[i] = -1;
            ItemBox.slotPrices[i] = -1;
            ItemBox.slotCounts[i] = -1;
        }
        for (int i = 0; i < slotCount; i++) {
            byte slot = readByte();
            int itemId = readInt();
            int price = readInt();
            short amount = readShort();
            short hasItem = readShort();
            if (slot < 0 || slot >= 7) {
                if (hasItem > 0) {
                    ItemReader reader;
                    Item.read(reader = new ItemReader(data, position));
                    position += reader.length();
                    readByte();
                }
                continue;
            }
            ItemBox.slotIds[slot] = itemId;
            ItemBox.slotPrices[slot] = price;
            ItemBox.slotCounts[slot] = amount;
            if (hasItem > 0) {
                ItemReader reader;
                Item item = Item.read(reader = new ItemReader(data, position));
                position += reader.length();
                byte status = readByte();
                if (GameState.tradeBox.getItem(slot) != null) {
                    ItemBox.updateSlot(false,
                            GameState.tradeBox,
                            GameState.tradeBox.getItem(slot),
                            GameState.tradeBox.getItem(slot).count);
                }
                ItemBox.placeItem(true,
                        GameState.tradeBox, item,
                        status, true, slot);
            }
        }
        byte wantedCount = readByte();
        ItemBox.wantedIds = new int[Math.max(0, (int) wantedCount)];
        for (int i = 0; i < wantedCount; i++) {
            int value = readInt();
            ItemBox.wantedIds[i] = value;
        }
        if (key == 0)
            GameState.openWindow(3, true);
        byte tmp = readByte();
        ItemBox.hasExtra = tmp == 1;
        if (tmp == 1) {
            ItemBox.extraLists[27] = null;
            ItemBox.extraLists[28] = null;
            ItemBox.extraPairs = null;
            ItemBox.extraRewards = null;

            byte size;
            if ((size = readByte()) > 0) {
                ItemBox.extraLists[27] = new int[size];
                for (int i = 0; i < size; i++) {
                    int value = readInt();
                    ItemBox.extraLists[27][i] = value;
                }
            }
            size = readByte();
            ItemBox.extraPairs = new int[Math.max(0, (int) size)][2];
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    int first = readInt();
                    int second = readInt();
                    ItemBox.extraPairs[i][0] = first;
                    ItemBox.extraPairs[i][1] = second;
                }
            }
            size = readByte();
            if (size > 0) {
                ItemBox.extraLists[28] = new int[size];
                for (int i = 0; i < size; i++) {
                    int value = readInt();
                    ItemBox.extraLists[28][i] = value;
                }
            }
            size = readByte();
            ItemBox.extraRewards = new int[Math.max(0, (int) size)][2];
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    int first = readInt();
                    int second = readInt();
                    ItemBox.extraRewards[i][0] = first;
                    ItemBox.extraRewards[i][1] = second;
                }
            }
        }
        GameState.bag.sort();
        ItemBox.selectedIndex = -1;
        GameState.refresh();
    }

    private void handleTradeResult() {
        byte map_id = readByte();
        readByte();
        byte bag1_width = readByte();
        byte bag1_height = readByte();
        byte box_height = readByte();
        GameState.bag.sort();
        GameState.activeMenu.reset();
        switch (map_id) {
            case 0:
                ItemBox.finished = true;
                ActionManager.trigger(9, 0, 0);
                // falls through to show the result as well
            case 1:
                ItemBox.showResult(bag1_width, box_height, bag1_height);
                break;
            default:
                break;
        }
        GameState.focus = 3;
        GameState.refresh();
    }

    private void handleTradeStatus() {
        byte returnVal;
        if ((returnVal = readByte()) == 1) {
            byte tradeIndex = readByte();
            byte tradeSlot = readByte();
            GameState.tradeSlot = tradeSlot;
            GameState.tradeIndex = tradeIndex;
            GameState.tradeLocked = readByte() == 1;
            GameState.openTradeDialog(0);
        } else if (!(ItemBox.ready = readByte() == 1)) {
            GameState.showAlert(GameState.text(1087), true);
        }
    }

    private void handleStorageOpen() {
        ItemBox box = new ItemBox(0, GameState.bag.capacity, 0);

        box.setBounds(5, 7, 310, 127);
        ItemBox.selection = null;
        byte key = readByte();
        if (key == 1) {
            byte count = readByte();
            for (int i = 0; i < count; i++) {
                ItemReader reader;
                Item item = Item.read(reader = new ItemReader(this.data, position));
                position += reader.length();
                box.putItem(item, item.position);
            }
            box.sort();
            ItemBox.selectedIndex = -1;
        } else {
            Hashtable hashtable = new Hashtable<>();
            int capacity = GameState.bag.capacity;
            for (int i = 0; i < capacity; i++) {
                Item item;
                if ((item = GameState.bag.getItem(i)) != null) {
                    Item copy = new Item();
                    copy.copyFrom(item);
                    copy.position = item.position;
                    hashtable.put(new Integer(copy.position), copy);
                }
            }
            box.items = hashtable;
            box.sort();
            ItemBox.selectedIndex = -1;
        }
        GameState.storageSource = box;
        GameState.storageView = box;
        box.refresh();
    }

    private void handleStoragePut() {
        if (GameState.windowType == 3) {
            if (GameState.storageSource != null && GameState.storageBox != null) {
                byte key;
                if ((key = readByte()) == 1) {
                    readInt();
                    int update_num = readUnsignedByte();
                    readByte();
                    byte aim_pos = readByte();
                    byte src_pos = readByte();

                    Item item = Item.read(new ItemReader(data, position));
                    if (item != null) {
                        item.count = (byte) update_num;
                        item.position = (byte) aim_pos;
                        item.lockState = (byte) src_pos;
                        GameState.storageBox.removeItem((int) aim_pos);
                        GameState.storageBox.putItem(item, aim_pos);
                    }
                } else {
                    int itemId = readInt();
                    int amount = readUnsignedByte();
                    byte src_pos = readByte();
                    byte aim_pos = readByte();
                    byte bind_status = readByte();
                    Item source = GameState.storageSource.getItem(src_pos);
                    Item target = GameState.storageBox.getItem(aim_pos);
                    ItemBox.selection = null;
                    if (source != null && source.id == itemId && source.count >= amount) {
                        if (target == null) {
                            Item item;

                            (item = new Item()).copyFrom(source);
                            item.count = (byte) amount;
                            item.position = (byte) aim_pos;
                            item.lockState = (byte) bind_status;
                            source.count -= (byte) amount;
                            GameState.storageBox.putItem(item, aim_pos);
                            if (source.count == 0)
                                GameState.storageSource.removeItem((int) src_pos);
                        } else if (target.count + amount <= target.maxCount) {
                            target.count += amount;
                            source.count -= amount;
                        }
                        if (GameState.storageView != null)
                            GameState.storageView.refresh();
                    }
                }
                GameState.pendingRequest = 0;
            }
        }
    }

    private void handleStorageTake() {
        if (GameState.windowType == 3) {
            if (GameState.storageSource != null && GameState.storageBox != null) {
                readInt();
                int update_num = readUnsignedByte();
                byte aim_pos = readByte();
                byte src_pos = readByte();
                Item item;
                if ((item = GameState.storageBox.getItem(aim_pos)) != null) {
                    if (item.count < update_num)
                        return;
                    item.count -= update_num;
                    if (item.count == 0)
                        GameState.storageBox.removeItem((int) aim_pos);
                    if (src_pos != -1)
                        GameState.storageSource.addItem(item, update_num, -1);
                }
                if (GameState.storageView != null)
                    GameState.storageView.refresh();
                GameState.pendingRequest = 0;
            }
        }
    }

    private void handleStorageLock() {
        if (GameState.windowType == 3) {
            if (GameState.storageBox != null) {
                readInt();
                byte aim_pos = readByte();
                byte bind_status = readByte();
                Item item;
                if ((item = GameState.storageBox.getItem(aim_pos)) != null)
                    item.lockState = bind_status;
                if (GameState.storageView != null)
                    GameState.storageView.refresh();
            }
        }
    }

    private void handleNotice() {
        byte byte_id = readByte();
        byte type = readByte();
        int value = readInt();
        String string = readVarString();
        GameState.addNotice(byte_id, type, value, string);
    }

    private void handleStorageList() {
        if (GameState.isScreen(47)) {
            byte key;
            if (GameState.storageView != null) {
                if ((key = readByte()) != 1)
                    GameState.storageView.clearList();
                else {
                    byte count = readByte();
                    int[] ids = new int[Math.max(0, (int) count)];
                    for (int i = 0; i < (int) count; i++)
                        ids[i] = readInt();
                    GameState.storageView.setList(ids);
                }
            }
        }
    }

}
