import java.util.Vector;

public final class PacketHandler {
	public static int packetSeq = 0;
	private byte[] buffer;
	private short writePos = 0;//Position in the write buffer
	public static Vector pendingQueue = new Vector();
	public long startTime = GameState.now();
	private byte[] packet = null;
	private int count = 0;
	private int pendingCount = 0;
	public static boolean enabled;
	private static int counter;
	public Connection connection;
	private boolean persistent;

	private void handleUseItem() {
		byte flg = readByte();
		if (flg == 1) {
			int id = readInt();
			Player p = CharacterIndex.findPlayer(id);
			if (p != null) {
				p.useItem();
			}
		}
	}

	private void handleSetItemGrade() {
		byte flg = readByte();
		if (flg == 1) {
			int slot = readShort();
			int itemType = readByte();
			SkillSlot s = null;
			// An index beyond the list leaves nothing to update, but the grade message is still
			// shown.
			if (slot < SkillSlot.slots.size()) {
				s = (SkillSlot) SkillSlot.slots.elementAt(slot);
			}
			if (s != null)
				s.grade = (byte) itemType;

			GameState.showMessage(StringCodec.formatNumber(GameState.getString(1101), itemType), true);
		}
	}

	private void handleItemMessage() {
		byte flg = readByte();
		if (flg == 1) {
			readByte();// type 
			int id = readInt();
			int val = readInt();
			Player p = CharacterIndex.findPlayer(id);
			if (p != null) {
				if (p == GameState.player) {
					GameState.showMessage(GameState.getString(1102) + val + "！", true);
				}

				if (val > 10) {
					GameState.clearAlert(3);
				}

			}
		}
		GameState.endWaiting();
	}

	private void handleSetSlotAmount() {
		byte flg = readByte();
		if (flg == 1) {
			int slot = readInt();
			int val = readInt();
			// The index is checked against both ends of the slot list, but the quantity is always
			// stored in counts[3] rather than in that slot.
			if ((slot < SkillSlot.slots.size()) && (slot >= 0)) {
				SkillSlot s = (SkillSlot) SkillSlot.slots.elementAt(slot);
				if (s != null) {
					// val is item quantity
					SkillSlot.counts[3] = val;
				}
			}

			// Ten or fewer raises alert 3, more clears it; the level-below-30 notice is extra and
			// does not change that.
			if (val <= 10) {
				GameState.setAlert(3);
				if (GameState.player.level < 30)
					TimedNotice.show(95, 56, 180, 1, 5000, GameState.getText(379));
			} else if (val > 10) {
				GameState.clearAlert(3);
			}

		}
	}

	private void handleUnlockNotice() {
		byte flg = readByte();
		if (flg == 1) {
			GameState.showMessage(GameState.getString(1103), true);
			requestItemList((byte) 0, 0, (byte) 0);
		}
		GameState.endWaiting();
	}

	private void handleSetNickname() {
		byte flg = readByte();
		int slot;
		if (flg == 1) {
			slot = readShort();
			// The name length and bytes are present only when the slot is the selected one; for
			// any other slot they are not read.
			if ((slot != -1) && (slot == SkillSlot.selectedIndex)) {
				byte len = readByte();
				GameState.player.equippedSlot.name = readStringFixed(0, len);
			}
			GameState.showMessage(GameState.getString(1104), true);
			requestItemList((byte) 0, 0, (byte) 0);
		} else {
			GameState.showMessage(GameState.getString(1105), true);
		}
	}

	private void handleSetItemOption() {
		byte flg = readByte();
		if (flg == 1) {
			int id = readInt();
			Player p = CharacterIndex.findPlayer(id);
			if (p != null)
				if (p.equippedSlot != null) {
					byte tmpstrlen = readByte();
					p.equippedSlot.name = readStringFixed(0, tmpstrlen);
				}
		}
	}

	private void handleInventoryUpdate() {
		byte tp = readByte();
		byte num = readByte();
		int kongliang = readInt();
		byte itemPresence = readByte();
		
		SkillSlot.slotNumber = num;
		SkillSlot.freeAmount = kongliang;
		SkillSlot.itemPresence = itemPresence;
				
		if (tp == 1) {
			byte slotCount = readByte();
			// The list is rebuilt from scratch and the selection reset to -1, so a packet that
			// flags no slot leaves nothing selected.
			SkillSlot.slots.removeAllElements();
			SkillSlot.selectedIndex = -1;
			for (int iSlot = 0; iSlot < slotCount; iSlot++) {
				SkillSlot aSlot = new SkillSlot();

				short hi = readShort();

				// Every field is read even when only part is stored, because each read advances
				// the buffer and skipping one would misalign all later slots.
				aSlot.itemId = hi;
				int attType = readVarByte();
				// A second variable-width value is consumed and discarded to keep the read
				// position in step.
				readVarByte();
				aSlot.attribute = attType;

				// the high bit marks the selected slot
				if (((attType >> 7) & 1) > 0) {
					SkillSlot.selectedIndex = iSlot;
					aSlot.attribute = (attType - 128);
				}
				aSlot.grade = readByte();// item grade
				int tmplen = readByte();
				String nm = readStringFixed(0, tmplen);
				aSlot.name = nm;
				aSlot.option = readByte();
				aSlot.bonus = readByte();
				byte itemLevel = readByte();
				byte excellentLevel = readByte();
				String soulName = readVarString();
				aSlot.soulName = soulName;
				aSlot.setExcellence(aSlot.itemId, excellentLevel);
				aSlot.itemLevel = itemLevel;
				aSlot.refresh(0);
				
				SkillSlot.slots.addElement(aSlot);
			}
			GameState.setState(48);
			GameState.initList(SkillSlot.slots.size(), 5);
			SkillSlot.scrollOffset = 0;
			SkillSlot.selectedRow = 0;
		}
	}

	public final void sendQuery() {
		beginPacket(4, (short) 2600);
		sendPacket();
	}

	public final void sendQueryPage(int id) {
		beginPacket(8, (short) 2602);
		writeInt(id);
		sendPacket();
	}

	public final void sendQueryDetail(int id) {
		beginPacket(8, (short) 2604);
		writeInt(id);
		sendPacket();
	}

	public final void sendQueryAction(int id) {
		beginPacket(8, (short) 2606);
		writeInt(id);
		sendPacket();
	}

	private void handleMenuList(){
		byte stp = readByte();
		if (stp == 1) {
			readInt();
			byte menuCount = readByte();
			MenuItem2.items.removeAllElements();
			MenuItem2 header = new MenuItem2();
			header.label = GameState.getString(1106);
			header.index = -1;
			// The header row has index -1 so it cannot be confused with a server index, which is
			// read as a non-negative variable-width short.
			header.score = -13032703;
			header.amount = -597591;
			MenuItem2.items.addElement(header);
			for (int num = 0; num < menuCount; num++) {
				MenuItem2 aItem = new MenuItem2();
				int index = readVarShort();
				readVarShort();
				int itemAmount = readInt();
				int itemScore = readInt();
				int tmplen = readByte();
				String nm = readStringFixed(0, tmplen);
				
				aItem.index = index;
				aItem.amount = itemAmount;
				aItem.score = itemScore;
				aItem.label = nm;
				
				MenuItem2.items.addElement(aItem);
			}
			
			MenuItem2.scrollOffset = 0;
			MenuItem2.selectedRow = 0;
			GameState.setState(70);
			MenuItem2.open(1);
		}
		
	}
	
	private void handleMenuTitle(){
		byte stp = readByte();
		if(stp==1){
			int tmplen = readByte();
			String nm = readStringFixed(0, tmplen);
			MenuItem2.title = nm;
			MenuItem2.open(4);
		}
	}
	
	private void handleMenuItemDetail(){
		byte stp = readByte();
		if (stp == 4) {
			short amount = readShort();
			readVarString();
			GameState.player.menuSelection = amount;
		}
		else{
		int id = readInt();
			if (id != -1) {
				int amount = readInt();
				int duration = readInt();
				int strLen = readByte();
				String strInfo = readStringFixed(0, strLen);
				GameState.player.statusText = strInfo;
				GameState.player.statusAmount = amount;
				GameState.player.statusDuration = duration;
			} else {
				GameState.player.statusText = null;
			}
			MenuItem2.open(1);
		}
	}
	
	private void handleMenuRemove(){
		byte stp = readByte();
		if (stp == 4) {
			GameState.player.menuSelection = -1;
		} else {
			String s = readStringFixed(0, readByte());
			// Only the first item whose label matches is removed; type 1 removes it without a
			// message.
			for (int i = 0; i < MenuItem2.items.size(); i++) {
				MenuItem2 aitem = (MenuItem2) MenuItem2.items.elementAt(i);
				if (aitem.label.equals(s)) {
					MenuItem2.items.removeElementAt(i);
					if (stp != 1) {
						s = GameState.getString(1107) + s + "】！";
						GameState.showMessage(s, true);
					}
					break;
				}
			}
		}
	}
	
	private void handleTargetInfo(){
		byte stp = readByte();
		if (stp == 4) {
			// update item info
			int chId = readInt();
			Player p = CharacterIndex.findPlayer(chId);
			if (p == null) {
				return;
			}
			short amount = readShort();
			p.menuSelection = amount;
			return;
		}
		int id = readInt();
		Player p = CharacterIndex.findPlayer(id);
		if (p == null)
			return;
		id = readInt();
		// A status id of -1 ends the record: amount, duration and text follow only for other ids.
		if (id != -1) {
			int amount = readInt();
			int duration = readInt();
			int strLen = readByte();
			String s = readStringFixed(0, strLen);

			p.statusText = s;
			p.statusAmount = amount;
			p.statusDuration = duration;
		} else {
			p.statusText = null;
		}
	}	

	public final void sendTargetChat(int code, int kind, String s, byte flag) {
		String str = s;
		byte bytes[];
		int length = (bytes = StringCodec.getBytes(s, "UTF-8")).length;
		// The size passed is 14 plus the text: a 4-byte header, then flag, id, code, kind, flag
		// and length (1+4+2+1+1+1) before the bytes.
		beginPacket(14 + length, (short) 1204);
		if (GameState.chatTarget != null) {
			writeByte((byte) 1);
			writeInt(GameState.chatTarget.uid);
		} else {
			writeByte((byte) 0);
			writeInt(ItemBox.ownerId);
		}
		// The code is cut to 16 bits before it is written.
		writeShortValue((int) (short) code);
		writeByte((byte) kind);
		writeByte(flag);
		// The length goes out as one byte, so text over 255 bytes of UTF-8 has the wrong length
		// prefix.
		writeByte((byte) length);
		writeBytes(bytes);
		sendPacket();
	}

	public final void sendChat(int id, int kind, String s) {
		String str = s;
		byte bytes[];
		int length = (bytes = StringCodec.getBytes(s, "UTF-8")).length;
		// 10 plus the text: a 4-byte header, then id (4), kind (1) and length (1).
		beginPacket(10 + length, (short) 1200);
		writeInt(id);
		writeByte((byte) kind);
		writeByte((byte) length);
		writeBytes(bytes);
		sendPacket();
	}

	public final void sendText(String s) {
		String str = s;
		byte bytes[];
		int length = (bytes = StringCodec.getBytes(s, "UTF-8")).length;
		beginPacket(5 + length, (short) 1203);
		writeByte((byte) length);
		writeBytes(bytes);
		sendPacket();
	}

	private void handleCopyType(){
		GameState.copyId = readUnsignedInt();
		GameState.copyLevel = readByte();
		GameState.copyKey = readUnsignedInt();
		int nameLen = readByte();
		GameState.copyName = readStringFixed(0, nameLen);
		int urlLen = readByte();
		GameState.copyInfo = readStringFixed(0, urlLen);
		
		GameState.showTimedDialog(
				23,
				GameState.getString(249),
				"^b" + GameState.copyName + GameState.getString(1108) + GameState.copyLevel
						+ GameState.getString(1109) + GameState.copyInfo + "^b", 282, 30000L);
	}

	// rows are separated by ';', cells by ','
	private void handleStringTable() {
		String data = readString();
		new StringBuffer().append("TempDebug Start receive CMG_STR = ").append(data).toString();
		String[] rows;
		// Row and column counts are stored as bytes, so more than 127 rows or columns wrap. The
		// column count is taken from the first row only.
		GameState.tableRows = (byte) (rows = StringCodec.split(data, ";")).length;
		GameState.tableColumns = (byte) StringCodec.split(rows[0], ",").length;
		GameState.table = new String[GameState.tableRows][GameState.tableColumns];
		for (int row = 0; row < GameState.tableRows; row++) {
			for (int col = 0; col < GameState.tableColumns; col++) {
				// Shorter rows leave their trailing cells null, and cells beyond the first row's
				// width are dropped.
				if (col < StringCodec.split(rows[row], ",").length) {
					GameState.table[row][col] = StringCodec.split(rows[row], ",")[col];
				}
			}
		}
		GameState.endWaiting();
	}

	private void handleUiStyle() {
		int uiStyle = readInt();
		new StringBuffer().append("receive uiStyle = ").append(uiStyle).toString();
		int coin = readInt();
		new StringBuffer().append("receive CMG_COIN = ").append(coin).toString();
		GameState.endWaiting();
	}

	private void handleActivateResult() {
		byte result = readByte();
		if (result == 1) {
			Constants.openScreen(3);
		} else if (result == 0) {
			GameState.showAlert(GameState.getString(1112));
		}
		GameState.endWaiting();
	}

	private void handleAlert() {
		byte action = readByte();
		int alertId = readInt();
		byte hasText = readByte();
		String text = null;
		if (hasText == 1) {
			text = readVarString();
		}
		if (action == 0) {
			GameState.setAlert(alertId);
			TimedNotice.show(95, 56, 180, 1, 5000, text);
			// Alert 20 also records its time in slot 3.
			if (alertId == 20) {
				GameState.alertTimes[3] = GameState.now();
				return;
			}
		} else if (action == 1) {
			GameState.clearAlert(alertId);
		}
	}

	private void handleAccountResult() {
		byte result = readByte();
		Constants.resultName = readVarString();
		Constants.resultCode = readVarString();
		GameState.closeDialogs();
		if (result == 1) {
			GameState.showDialog(26, GameState.getString(1113),
					StringCodec.formatPair(GameState.getString(1114), Constants.resultName, Constants.resultCode), 0);
		} else {
			GameState.showAlert(GameState.getString(1115));
		}
		GameState.endWaiting();
	}

	public final void sendSelectTarget() {
		// The request goes out only when there is a target and the player is neither busy nor in
		// state 8.
		if (Player.target != null && !GameState.player.isBusy() && !GameState.player.hasState(8)) {
			if (Player.target.isTargetable()) {
				beginPacket(8, (short) 643);
				writeInt(Player.target.uid);
				sendPacket();
			}
		}
	}

	public final void sendTargetInfoRequest(byte type, int id, int value) {
		// The type and value arguments are never written: the packet always carries 0, the id and
		// 0.
		beginPacket(13, (short) 644);
		writeByte((byte) 0);
		writeInt(id);
		writeInt(0);
		sendPacket();
	}

	public final void sendTargetCommand(int id) {
		beginPacket(8, (short) 645);
		writeInt(id);
		sendPacket();
	}

	public final void sendRoleText(String text) {
		if (text == null) {
			text = "";
		}
		byte[] bytes = StringCodec.getBytes(text, "UTF-8");
		int length = bytes.length;
		beginPacket(length + 12, (short) 2153);
		writeInt(GameState.roleId);
		// Here the length is a full int, so 12 covers the header, the role id and the length.
		writeInt(length);
		writeBytes(bytes);
		sendPacket();
	}

	public final void sendRoleTexts(String[] texts) {
		if (texts == null) {
			return;
		}
		// A size of 0 is passed because the length of the strings is not known beforehand.
		beginPacket(0, (short) 2154);
		writeInt(GameState.roleId);
		writeByte((byte) texts.length);
		for (int i = 0; i < texts.length; i++) {
			writeString(texts[i]);
		}
		sendPacket();
	}

	public final void sendIdText(int id, String text) {
		if (text == null) {
			return;
		}
		byte[] bytes = StringCodec.getBytes(text, "UTF-8");
		beginPacket(12 + bytes.length, (short) 338);
		writeInt(id);
		writeInt(bytes.length);
		writeBytes(bytes);
		sendPacket();
	}

	public final void sendValues(int first, int second, int third, int fourth) {
		beginPacket(20, (short) 1125);
		writeInt(first);
		writeInt(second);
		writeInt(third);
		writeInt(fourth);
		sendPacket();
	}

	public PacketHandler() {
		buffer = new byte[1024];
		writePos = 0;
	}

	public final boolean connect(String address, boolean flag) {
		return openConnection(address, true, null);
	}

	public final boolean openConnection(String address, boolean persistent, String[] options) {
		// An open connection is closed first, so there is at most one connection per handler.
		if (connection != null && connection.isConnected()) {
			connection.close();
			connection = null;
		}
		this.persistent = persistent;
		connection = new Connection(address, persistent, options);
		// This always returns false; the result does not show whether the connection came up.
		return false;
	}

	public final boolean isConnected() {
		if (connection == null)
			return false;
		return connection.isConnected();
	}

	public final void checkTimeout() {
		// The 30 second timeout applies only while the connection is in state 2 and a start time
		// is set; disconnect clears the start time to 0, which turns this check off.
		if (connection != null && connection.state == 2 && startTime > 0L) {
			long now = GameState.now();
			long elapsed = now - startTime;
			if (elapsed > 30000L)
				connection.close();
		}
		// The queue is processed on every call, whether or not a timeout fired.
		processQueue();
	}

	public final void disconnect() {
		if (connection != null) {
			connection.close();
			connection.release();
			connection.active = false;
			connection = null;
		}

		startTime = 0L;
		// The write buffer is released here, so packets cannot be built again until a new buffer
		// is allocated.
		buffer = null;
		Constants.connecting = false;
		ClientState.online = false;
	}

	private void handleAddCharacter() {
		readCharacter(false);
	}

	private void readCharacter(boolean withOwner) {
		try {
			int charId = readInt();
			int secondId = readInt();
			RemoteCharacter character;
			if ((character = CharacterIndex.findCharacter(charId)) == null) {
				character = new RemoteCharacter();
			}
			byte type = readByte();
			byte direction = readByte();
			short modelIndex = readShort();
			byte grade = readByte();
			int mapId = readInt();
			short posX = readShort();
			short posY = readShort();
			String name = readStringFixed(0, readByte());
			byte subType = readByte();
			short targetX = 0;
			short targetY = 0;
			// Types 11 and 12 carry an extra target position and a flag byte; other types send
			// neither, so reading them for any other type would shift the stream.
			if (type == 11 || type == 12) {
				targetX = readShort();
				targetY = readShort();
				character.special = readByte() == 1;
				if (type == 12) {
					character.markSpecial();
					character.setAction(45);
				}
			}
			character.hpPercent = 100;
			character.owner = null;
			// Characters on another map are read but never added to the index; the fields that
			// follow the map check are read only on the current map.
			if (mapId == GameState.currentMapId) {
				if (withOwner) {
					// The status block is read whenever the owner flag was read, and it writes to
					// the owner, so an owner block with flag 0 followed by a status flag of 1
					// leaves owner null and the exception handler drops the whole record.
					if (readByte() == 1) {
						byte kind = readByte();
						byte model = readByte();
						character.owner = new Player();
						character.owner.init("", 0, model, (byte) 0);
						character.owner.kind = kind;
						readEquipment(character.owner, false);
					}
					if (readByte() == 1) {
						byte len = readByte();
						character.owner.statusText = readStringFixed(0, len);
						character.owner.statusAmount = readInt();
						character.owner.statusDuration = readInt();
					} else {
						character.owner.statusText = null;
					}
				}
				character.modelIndex = (short) modelIndex;
				int model = GameState.getModelIndex(modelIndex);
				// With an owner present the model comes from the owner, not from the model table
				// lookup.
				character.modelId = character.owner == null ? ModelTable.getModel(model) : character.owner.modelId;
				character.setInfo(name, charId, secondId);
				character.setPosition(mapId, posX, posY, direction);
				character.type = type;
				character.subType = subType;
				character.targetX = targetX;
				character.targetY = targetY;
				character.grade = grade;
				CharacterIndex.characters.addElement(character);
			}
		} catch (Exception e) {
		}
	}

	private void writeOrderPair(byte order, CharacterIndex P1, CharacterIndex P2) {
		writeByte(order);
		if (P1 != null)
			writeInt(P1.uid);
		else
			writeInt(Player.defaultChallenger);
		if (P2 != null)
			writeInt(P2.uid);
		else
			writeInt(Player.defaultAccepter);
		if (P1 != null && P2 != null)
			new StringBuffer().append("send order of pk ").append(order).append("challenger id").append(P1.playerId).append("accepter id").append(P2.playerId).toString();
	}

	final void sendPkAccept(CharacterIndex P1, CharacterIndex P2) {
		beginPacket(13, (short) 1260);
		writeOrderPair((byte) 2, P1, P2);
		sendPacket();
	}

	final void sendPkChallenge(CharacterIndex P1, CharacterIndex P2) {
		beginPacket(13, (short) 1260);
		writeOrderPair((byte) 1, P1, P2);
		sendPacket();
	}

	final void sendPkRefuse(CharacterIndex P1, CharacterIndex P2) {
		beginPacket(13, (short) 1260);
		writeOrderPair((byte) 3, P1, P2);
		sendPacket();
	}

	final void sendPkCancel(CharacterIndex P1, CharacterIndex P2) {
		beginPacket(13, (short) 1260);
		writeOrderPair((byte) 5, P1, P2);
		sendPacket();
	}

	final void sendLogin() {
		if (GameState.player == null)
			return;
		short opcode = 400;
		beginPacket(0, (short) opcode);
		writeInt(GameState.accountId);
		writeInt(GameState.player.uid);
		writeInt(GameState.player.mapId);
		writeShort2((short) GameState.player.posX);
		writeShort2((short) GameState.player.posY);
		writeByte(GameState.loginMode);
		new StringBuffer().append("LOGIN KEY = ").append(GameState.loginKey).toString();
		byte keyBytes[] = StringCodec.getBytes(GameState.loginKey, "UTF-8");
		writeInt(keyBytes.length);
		writeBytes(keyBytes);
		sendPacket();
	}

	private void sendIdRequest(int id) {
		short opcode = 2253;
		beginPacket(0, (short) opcode);
		writeInt(id);
		sendPacket();
	}

	final void sendIndexRequest(int index) {
		short opcode = 966;
		beginPacket(0, (short) opcode);
		writeShort2((short) index);
		sendPacket();
	}

	final void sendFlag(byte flag) {
		short opcode = 2303;
		beginPacket(0, (short) opcode);
		writeByte(flag);
		sendPacket();
	}

	final void sendDialogData() {
		short opcode = 2701;
		beginPacket(0, (short) opcode);
		writeByte((byte) DialogData.data.length);
		writeBytes(DialogData.data);
		sendPacket();
	}

	final void sendEffects(int effectIds[]) {
		short opcode = 2707;
		beginPacket(0, (short) opcode);
		// Entries equal to 0 are empty and are neither counted nor sent, so the count written
		// first always matches the pairs that follow.
		byte active = 0;
		for (int i = 0; i < effectIds.length; i++)
			if (effectIds[i] != 0)
				active++;

		writeByte(active);
		if (active == 0) {
			sendPacket();
			return;
		}
		for (int i = 0; i < effectIds.length; i++)
			if (effectIds[i] != 0) {
				// Slot numbers are 1-based positions in the input array, e.g. index 2 becomes slot
				// 3, even when earlier entries were empty.
				int slot = i + 1;
				// the low 28 bits hold the effect id
				Effect ef = Effect.get(effectIds[i] & 0xfffffff);
				ef.setActive(true);
				// Only bit 7 of the old flags survives; the slot number is then merged into the
				// low bits, so a slot above 127 would run into that bit.
				ef.flags &= 128;
				ef.flags |= slot;
				writeInt(effectIds[i] & 0xfffffff);
				writeInt(ef.flags);
			}

		sendPacket();
	}

	final void sendLookup() {
		short opcode = 2702;
		beginPacket(0, (short) opcode);
		short values[] = DialogData
				.collect(LookupTable.entries);
		writeByte((byte) values.length);
		for (int i = 0; i < values.length; i++)
			writeShort2((short) values[i]);

		sendPacket();
		// The collected data is cleared only after it is sent.
		DialogData.reset();
	}

	final void sendExtraData() {
		short opcode = 2706;
		beginPacket(0, (short) opcode);
		writeByte((byte) DialogData.extraData.length);
		writeBytes(DialogData.extraData);
		sendPacket();
	}

	public final void sendDeviceInfo() {
		String s = ServerInfo.describe();
		short opcode = 3051;
		beginPacket(0, (short) opcode);
		writeInt(ServerInfo.channel);
		writeInt(ServerInfo.version);
		byte[] bytes = StringCodec.getBytes(s, "UTF-8");
		// With no bytes an int of 0 is written, otherwise a short length, so the two forms differ
		// in width.
		if (bytes == null) {
			writeInt(0);
		} else {
			writeShort2((short) bytes.length);
			writeBytes(bytes);
		}
		sendPacket();
	}

	public final void sendToggle(boolean flag) {
		short opcode = 653;
		beginPacket(0, (short) opcode);
		writeByte(flag ? (byte) 1 : (byte) 0);
		sendPacket();
	}

	// full: all 12 slots follow; otherwise a bit mask selects the slots that follow
	private void readEquipment(Player player, boolean full) {
		if (player == null) {
			return;
		}
		if (full) {
			// Full form: exactly 12 shorts in slot order, then one int that is read and dropped so
			// the stream stays aligned for the next field.
			for (int slot = 0; slot < 12; slot++) {
				player.setEquipment((byte) slot, readShort());
			}
			readInt();
			return;
		}
		// Compact form: bit n of the mask set means a short for slot n follows; slots are read in
		// ascending order, so the sender must write them in the same order.
		short mask = readShort();
		for (int slot = 0; slot < 12; slot++) {
			// Only bits 0 to 11 are tested; higher mask bits are ignored and carry no data.
			if (((1 << slot & 0xffff) & mask) != 0) {
				player.setEquipment(slot, readShort());
			}
		}
	}

	final void sendVerify(byte type) {
		// A new code is made before each send and kept, so the reply can be matched against it.
		VerifyData.code = Utils.randomCode();
		short opcode = 856;
		beginPacket(0, (short) opcode);
		writeByte(type);
		writeInt(VerifyData.code);
		sendPacket();
		GameState.waitForReply();
	}
}
