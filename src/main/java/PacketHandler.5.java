import java.util.Vector;

public final class PacketHandler
{
	public Connection connection;
	private boolean closed;
	public static int packetSeq = 0;
	private static int sequence = 0;
	private byte dataBuffer[] = null;
	private int readPos = 0;
	private short command = 0;
	private int bufferMark = 0;
	private int stringLength = 0;
	public static boolean connected;
	private static int pendingCount;
	public static Vector pendingQueue = new Vector();

	public long startTime = GameState.currentTime();
	private void handleLoginInfo()
	{
		byte mode;
		if ((mode = readByte()) == 0)
		{
			byte flags = readByte();
			boolean clearNpc = flags >> 4 == 1;
			if (clearNpc) { GameState.dialogNpc = null; }
			boolean active = (flags & 0xf) == 1;
			ItemBox.active = active;

			int storageId = readUnsignedShort();
			byte boxType = readByte();
			ItemBox.capacity = readUnsignedShort();

			String title = readText();
			String subtitle = readText();


			ItemBox.boxes.removeAllElements();
			{
				byte count = readByte();
				ItemBox.boxCount = count;
				ItemBox.boxNames = new String[count];
				int indices[] = ItemBox.boxIndices = new int[count];
				for (int i = 0; i < count; i++)
				{
					String name = readText();
					ItemBox.boxNames[i] = name;
					ItemBox.boxes.addElement(null);
					indices[i] = i;
				}

				ItemBox.boxIndices = indices;
			}

			ItemBox.boxType = boxType;
			GameState.setMode(2, true);
			GameState.storageId = storageId;
			GameState.storageSubtitle = subtitle;
			GameState.storageTitle = title;
		}
		else
		{
			if (GameState.isLoading())
				GameState.hideLoading();

			if (GameState.isScreen(47) && 2 == GameState.storageMode)
			{
				byte boxIndex = readByte();
				ItemBox.currentName = readText();
				ItemBox.currentId = readInt();
				byte lockFlag = readByte();

				if (ItemBox.boxes.elementAt(boxIndex) == null)
				{
					ItemBox.currentIndex = boxIndex;
					byte itemCount = readByte();
					ItemBox itembox;
					(itembox = new ItemBox(0, itemCount, 1)).setBounds(2, 14, 120, 90);
					itembox.locked = lockFlag == 1;
					for (int i = 0; i < itemCount; i++)
					{
						ByteReader reader;
						Item2 equip = Item2.read(reader = new ByteReader(dataBuffer, readPos));
						readPos += reader.bytesRead();
						equip.uniqueId = readInt();

						short itemId = readShort();
						equip.note = readText();
						if (itemId != -1) { equip.itemId = itemId; }
						equip.slot = (byte)i;
						itembox.addItem(equip, (byte)equip.slot);
					}

					if (boxIndex < ItemBox.boxes.size() && boxIndex >= 0)
						ItemBox.boxes.setElementAt(itembox, boxIndex);

					GameState.currentBox = itembox;

					if(GameState.openBox != null){
						GameState.openBox = GameState.currentBox;
						GameState.openBox.show();
					}

				}
			}
		}
	}
	private void readStringTable()
	{
		int pageCount = readInt();
		int page = readInt();
		byte entryCount = readByte();

		if (page == 0)
			Item.reset();
		if (Item.entries == null)
			Item.entries = new ProtocolEntry[pageCount][];
		if (Item.entries[page] == null)
			Item.entries[page] = new ProtocolEntry[entryCount];

		Item.entryCount = pageCount;
		for (int i = 0; i < entryCount; i++)
		{
			int id = readInt();
			String text = readString();

			Item.entries[page][i] = new ProtocolEntry();
			Item.entries[page][i].id = id;
			Item.entries[page][i].text = text;
		}
		GameState.hideLoading();
	}
	private void readItemList2()
	{
		Player.resetMembers();
		int teamId = Item.teamId;
		int count = readByte();
		for (int i = 0; i < count; i++)
		{
			int memberId = readInt(),
			packed;
			String name = readText();
			byte role = readByte();
			int profession = (packed = readVarByte()) & 0x7f;
			int statusFlag = packed >> 7;

			byte rank = readByte();
			byte badge = readByte();
			int points = readInt();
			Player player;
			if ((player = CharacterIndex.findById(GameState.teamMembers, memberId)) == null)
			{
				player = new Player();
				GameState.teamMembers.addElement(player);
			}


			player.init(name, memberId, (byte)profession, (byte)0);
			player.statusFlag = (byte)statusFlag;
			player.rank = (byte)rank;
			player.badge = badge;
			player.role = role;
			player.points = points;

			if (player.id == GameState.myPlayer.id)
				GameState.myPlayer.role = role;

			Player.updateMember(memberId, teamId, role);
		}

		CharacterIndex leader;
		if ((leader = CharacterIndex.findById(GameState.teamMembers, Item.leaderId)) != null)
		{
			Item.leaderName = leader.name;
		}
	}
	private void readStatUpdates()
	{
		byte count = readByte();
		for (int i = 0; i < count; i++)
		{
			int effectId = readUnsignedShort();
			int remaining = readVarByte();

			Effect eff;
			if ((eff = Effect.find(effectId)) != null){
				eff.remaining = remaining;
			}
		}
	}
	public final void sendCommand(int choice)
	{
		writeHeader(0, (short)3005);
		writeInt(GameState.eventId);
		writeShort2((short)GameState.eventPage);
		writeInt(GameState.eventStep);
		writeInt(choice);
		flushBuffer();
	}
	private void readServerInfo()
	{
		GameState.eventId = readInt();
		GameState.eventTitle = readText();
		GameState.eventDescription = readText();
		GameState.eventPage = readShort();
		GameState.eventPageCount = readShort();
		GameState.eventType = readByte();
		GameState.eventNote = readText();
		GameState.eventMin = readShort();
		GameState.eventMax = readShort();
		GameState.eventStep = (readShort());
		byte count = readByte();
		GameState.eventOptionIds = new int[count];
		GameState.eventOptionLabels = new String[count];
		for (int i = 0; i < count; i++)
		{
			int optionId = GameState.eventOptionIds[i] = readInt();
			// ids from 423 on carry their own label, lower ids use the built-in text table
			if (optionId >= 423) { GameState.eventOptionLabels[i] = new StringBuffer().append(i + 1).append(".").append(readText()).toString(); }
			else { GameState.eventOptionLabels[i] = new StringBuffer().append(i + 1).append(".").append(GameState.getText(0, optionId)).toString(); }
		}

		GameState.eventReady = true;
	}
	private void showMessage()
	{
		byte type = readByte();
		String name = readStringFixed(0, readInt());

		if (type == 1)
		{
			GameState.showNotice(new StringBuffer().append(name).append(GameState.getText(0,  88)).toString(), true);
		}
		else if (type == 2){
			GameState.showNotice(new StringBuffer().append(GameState.getMessage(1008)).append(name).toString(), true);
		}
		else if (type == 5){
			GameState.showNotice(new StringBuffer().append(name).append(GameState.getMessage(1009)).toString(), true);
		}
		else if (type == 6){
			GameState.showNotice(GameState.getMessage(1010), true);
		}
	}
	private void updateStatus()
	{
		int playerId = readInt();
		byte status = readByte();
		Player p;

		if ((p = CharacterIndex.findPlayer(playerId)) != null)
			p.statusCode = status;

		if ((p = CharacterIndex.findById(GameState.contacts, playerId)) != null){
			p.statusCode = status;
			GameState.pendingView = 3;
		}
	}
	private void skipThreeInts()
	{
		readInt();
		readInt();
		readInt();
	}
	private void handleConfirmRequest()
	{
		int requestId = readInt();
		stringLength = readInt();
		String name = readStringFixed(0, stringLength);
		GameState.requestId = requestId;
		if (GameState.myPlayer.isBusy())
			GameState.requests.respond(requestId, (byte)3);
		else if (DialogData.settings[8] == 0)
			GameState.requests.respond(requestId, (byte)1);
		else if (DialogData.settings[8] == 1)
		{
			GameState.showTip(GameState.getMessage(1011));
			GameState.requests.respond(requestId, (byte)0);
		}
		else if (DialogData.settings[8] == 2)
			if (GameState.isReady())
				sendHeroSelect(requestId);
			else
				GameState.showConfirm(2, GameState.getPrompt(162), (new StringBuffer().append("^b").append(name)).append("^b").append(GameState.getPrompt(152)).toString(), 2, 30000L);
		
	}
	private void removeItem()
	{
		int playerId;
		if ((playerId = readInt()) == GameState.myPlayer.id)
		{
			Player.resetContacts();
			GameState.showNotice((new StringBuffer().append(GameState.getMessage(1013)).append(GameState.getText(0, 156))).toString(), true);
		}
		else
		{
			for (int i = 0; i < GameState.contacts.size(); i++)
			{
				Player player;
				if ((player = (Player)GameState.contacts.elementAt(i)) != null && player.id == playerId)
				{
					Player.removeContact(playerId, 2);
					GameState.contacts.removeElementAt(i);

					GameState.showNotice((new StringBuffer().append(player.name).append(GameState.getText(0, 156))).toString(), true);
				}
			}
		}
	}
	private void handleSelections()
	{
		byte count = readByte();
		for (int i = 0; i < count; i++)
			readRoleList(false);
	}
	private void showPropertyChanges()
	{
		Player mainplayer = GameState.myPlayer;
		Item2.statusText = "";
		int changed = 0;
		int count = readVarByte();
		for (int i = 0; i < count; i++)
		{
			int index = readVarByte();
			int value; if(index == 4){
					value = readInt();
			  }else value = readUnsignedShort();
			
			int delta;
			if ((delta = value - mainplayer.stats[index]) != 0){
					changed++;
					char arrow;
					if(delta > 0) arrow = '\u2191';
					else arrow = '\u2193';

					String label;
					String amount;

					// these properties are kept in hundredths and shown as percentages
					if(index == 7 || index == 9 || index == 10 || index == 11 || index == 14){
							label = new StringBuffer().append(ItemNames.statNames[index]).append(GameState.getMessage(1030)).toString();
							amount = "" + Math.abs(delta)/100 + "." + Math.abs(delta)%100 + "%";
					}
					else if(index == 13){
							label = new StringBuffer().append(ItemNames.statNames[index]).append(GameState.getMessage(1029)).toString();
							amount = "" + Math.abs(delta)/100 + "." + Math.abs(delta)%100 + "%";
					}
					else{
							label = new StringBuffer().append(ItemNames.statNames[index]).append(":").toString();
							amount = "" + Math.abs(delta);
					}
					if(delta > 0)
						Item2.appendStatus(((new StringBuffer().append("^g")).append(label).append(arrow).append(amount).append("^g")).toString());
					else
						Item2.appendStatus(((new StringBuffer().append("^r")).append(label).append(arrow).append(amount).append("^r")).toString());
			}
			mainplayer.stats[index] = value;
		}
		ItemBox.refresh();
		if(changed > 0){
			if(GameState.isScreen(47))
				ItemBox.update(true, null, null, true); 
		}
		(new StringBuffer().append("CMD_SC_PROPERTIES_UPDATE propertyCount=").append(count)).toString();
	}
	private void updateNpcStates()
	{
		byte count;
		int ids[] = new int[count = readByte()];
		int states[] = new int[count];
		for (int i = 0; i < count; i++)
		{
			int npcId = readInt();
			int state = readByte();
			ids[i] = npcId;
			states[i] = state;
			Actor2 actor1;
			if ((actor1 = CharacterIndex.findNpc(npcId)) != null)
			{
				if (actor1.state != 0 && state == 0)
				{
					GameState.refreshNpcs = true;
					GameState.refreshQuests = true;
					if (GameState.serviceId != 0){
 						GameState.refreshMarkers = true;
 					}
				}
				actor1.state = state;
				(new StringBuffer().append("Npc ").append(actor1.name).append(" state=").append(actor1.state)).toString();
			}
		}
		for (int k = 0; k < CharacterIndex.npcs.size(); k++)
		{
			Actor2 actor2;
			if ((actor2 = (Actor2)CharacterIndex.npcs.elementAt(k)) != null)
			{
				boolean flag = false;
				for (int l = 0; l < ids.length; l++)
					if (actor2.id == ids[l]){
						flag = true;
						break;
					}
					if (!flag)
						actor2.state = 5;
					int zoneCount = MapZone.zones.size();
					for (int z = 0; z < zoneCount; z++)
					{
						MapZone mapzone;
						if ((mapzone = (MapZone)MapZone.zones.elementAt(z)) != null && mapzone.objectId == actor2.objectId && mapzone.animations.size() > 0)
						{
							Animation animation;
							if ((animation = (Animation)mapzone.animations.elementAt(0)) != null)
							{
								animation.mapZ = actor2.mapZ;
								animation.tileX = actor2.tileX;
								animation.tileY = actor2.tileY;
							}
						}
					}

			}
		}

	}
	private void readMapObject()
	{
		GameState.refreshQuests = true;
		GameState.refreshMarkers = true;
		ByteReader reader = new ByteReader(dataBuffer, readPos);
		MapZone mapzone;
		(mapzone = new MapZone()).read(reader);

		mapzone.setDetailed(command == 615);
		MapZone.zones.addElement(mapzone);

		if (command == 615)
		{
			GameState.zoneTitle = mapzone.title;

			GameState.showScreen(68);
			
			
			if (Player.target != null && Player.target.isNpc())
			{
				Actor2 actor;
				if((actor = (Actor2)Player.target) != null)
				{
					if(GameState.questOptionCount > 1)
					{
						GameState.selectedIndex = mapzone.animations.size();
						GameState.multiSelect = true;
					
						if(mapzone.animations.size() > 1)
							GameState.selectedIndex--;				
					}
					else
					{
						GameState.selectedIndex = 0;
						GameState.multiSelect = false;						
					}
				}
			}
			else
			{
				GameState.selectedIndex = 0;
				GameState.multiSelect = false;
			}			
		}

		if(mapzone.hasService()){	
			GameState.closeMenus();		
		
			if ((GameState.serviceId = mapzone.serviceId) == -1){
				GameState.mallOpen = true;
				for(int i = 0; i < 4; i++)
					GameState.mallTabs[i] = false;
				GameState.mallPage = 0;
				GameState.mallLoaded = false;
				GameState.openMall();
			}
		}
		


	}
	private void readCharacterInfo()
	{
		MapZone mapzone = PlayerSession.currentZone;
		byte infoType = (byte)(mapzone.infoType = readByte());
		if (infoType == 1 || infoType == 4 || infoType == 0)
		{
			if (infoType == 1){
				if ((PlayerSession.accessFlag = readByte()) == 0){
					PlayerSession.accessValue = readInt();
				}
			}else{
				PlayerSession.accessFlag = 1;
				PlayerSession.accessValue = -1;
			}


			mapzone.typeIndex = (byte) readVarByte();
			mapzone.serviceId = readUnsignedShort();

			int length = readUnsignedShort();
			if(mapzone.typeIndex < 5 && mapzone.typeIndex >= 0)
				mapzone.title = StringCodec.removeAll(StringCodec.replace(readStringFixed(0, length), GameState.getMessage(783), ItemNames.typeNames[mapzone.typeIndex]), "$");
			else
				mapzone.title = StringCodec.removeAll(readStringFixed(0, length), "$");
			
			mapzone.minLevel = readUnsignedShort();
			mapzone.maxLevel = readUnsignedShort();
			mapzone.gold = readInt();
			mapzone.exp = readInt();
			mapzone.honor = readInt();
			mapzone.credit = readInt();
			mapzone.bonus = readInt();
			mapzone.limit = readInt();
			int rewardCount = readByte();
			mapzone.rewards.removeAllElements();
			for (int i = 0; i < rewardCount; i++)
			{
				int kind = readByte();
				int itemId = readUnsignedShort();
				String tag = (new StringBuffer().append("@").append(kind).append("@").append(itemId)).toString();
				int nameLength = readByte();
				String label = readStringFixed(0, nameLength);
				short amount = readShort();
				label = (new StringBuffer().append(label).append(" x ").append(amount).append(tag)).toString();
				mapzone.rewards.addElement(label);
			}

		}
		else if (infoType == 2 || infoType == 3)
		{
			mapzone.typeIndex = (byte) readVarByte();
			mapzone.serviceId = readUnsignedShort();

			int length = readUnsignedShort();
			if(mapzone.typeIndex < ItemNames.typeNames.length && mapzone.typeIndex >= 0)
				mapzone.title = StringCodec.replace(readStringFixed(0, length), GameState.getMessage(783), ItemNames.typeNames[mapzone.typeIndex]);
			else
				mapzone.title = readStringFixed(0, length);
		}
		GameState.hideLoading();
		GameState.showScreen(57);
		PlayerSession.showPage(12);
		MapRenderer.refresh();
	}
	private void readDialog()
	{
			if (GameState.isLoading())
			GameState.hideLoading();
			GameState.clearDialog();
			if (!GameState.isScreen(7) || GameState.serviceId == 1)
			{
				if (GameState.dialogNpc != null)
					GameState.dialogTitle = GameState.dialogNpc.name;
				
				GameState.dialogCaption = GameState.getMessage(1033);
				GameState.openDialog(1);
			}
			byte dialogType = readByte();

			String inputLabel = GameState.getMessage(1034);
			if (dialogType == 20)
				inputLabel = readText();

			String text = readStringFixed(0, readUnsignedShort());

			GameState.dialogText = StringCodec.removeAll(text, "$");
			GameState.questOptionCount = 0;
			Vector vector = new Vector();
			byte menuCount = readByte();
			for (int l = 0; l < menuCount; l++)
			{
				MenuItem menuitem;
				(menuitem = new MenuItem()).id = readShort();
				byte kind = readByte();
				// kind in the high byte, inverted image index in the low byte
				menuitem.value = (kind << 8) + (255 - readByte());
				byte length;
				if ((length = readByte()) >= 0)
					menuitem.label = readStringFixed(0, length);
				vector.addElement(menuitem);
				if (kind == 1)
				{
					GameState.questOptionCount = GameState.questOptionCount + 1;
				}
			}

			GameState.dialogObjectId = readInt();
			byte optionCount = readByte();
			String labels[] = new String[optionCount];
			String actions[] = new String[optionCount];
			int values[] = new int[optionCount];
			for (int i = 0; i < optionCount; i++)
			{
				byte length;
				if ((length = readByte()) >= 0)
					labels[i] = readStringFixed(0, length);
				actions[i] = readLongText();
				values[i] = readShort();
			}

			int total = optionCount + menuCount;
			if (dialogType == 0)
			{
				GameState.initMenu(total + 1);
			}
			else if (dialogType == 1)
			{
				GameState.initMenu(total + 3);
				GameState.setMenuItem(GameState.getText(0, 251), 3013, 0, total);
				GameState.setMenuItem(GameState.getText(0, 252), 3000, 0, total + 1);
			}
			else if (dialogType == 2)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(0, 254), 3001, 0, total);
			}
			else if (dialogType == 3)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(0, 253), 3002, 0, total);
			}
			else if (dialogType == 4)
			{
				GameState.initMenu(total + 4);
				GameState.setMenuItem(GameState.getText(0, 251), 3013, 0, total);
				GameState.setMenuItem(GameState.getText(0, 252), 3000, 0, total + 1);
				GameState.setMenuItem(GameState.getText(0, 253), 3002, 0, total + 2);
			}
			else if (dialogType == 6)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getMessage(1035), 3005, 0, total);
			}
			else if (dialogType == 5)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(0, 250), 3004, 0, total);
			}
			else if(dialogType == 8)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getMessage(1036), 3000, 0, total);
			}
			else if(dialogType == 9)
			{
				GameState.initMenu(total + 4);
				GameState.setMenuItem(GameState.getText(0, 251), 3013, 0, total);
				GameState.setMenuItem(GameState.getText(0, 252), 3000, 0, total + 1);
				GameState.setMenuItem(GameState.getMessage(1037), 3010, 0, total + 2);
			}
			else if(dialogType == 10)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getMessage(1038), 3000, 0, total);
			}
			else if(dialogType == 13)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getMessage(1039), 3011, 0, total);
			}
			else if(dialogType == 14)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getMessage(1040), 3012, 0, total);
			}
			else if(dialogType == 15)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getMessage(1041), 3000, 0, total);
			}
			else if(dialogType == 17)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getMessage(1042), 3000, 0, total);
			}
			else if(dialogType == 20)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(inputLabel, 3000, 0, total);
			}
			else
			{
				GameState.initMenu(total + 1);
			}
			
			if(vector.size() > 1){
				StringCodec.sort(vector, 0, vector.size() - 1, 6);
			}
			
			for (int l = 0; l < vector.size(); l++)
			{
				MenuItem menuitem1;
				if ((menuitem1 = (MenuItem)vector.elementAt(l)) != null)
				{
					byte type = (byte)(menuitem1.value >> 8);
					byte image= (byte)(255 - (byte)(menuitem1.value));
					GameState.addQuestOption(menuitem1.label, menuitem1.id, type, image, l);
				}
			}

			for (int l = 0; l < optionCount; l++)
			{
				GameState.addOption(labels[l], actions[l], 3009, values[l], l + menuCount);
			}
			
			GameState.openMenu(GameState.getMenuList(0), GameState.menuState);
	}
	private void readShopInfo()
	{
		byte flags = readByte();
		if ((flags & 2) == 2){
			if ((flags & 1) != 1){
				byte count = readByte();
				MapZone.shopItems.removeAllElements();
				for (int i = 0; i < count; i++)
				{
					MenuItem menuitem;
					(menuitem = new MenuItem()).id = readShort();
					menuitem.value = readInt();
					menuitem.kind = readByte();
					byte length = readByte();
					menuitem.label = readStringFixed(0, length);
					MapZone.shopItems.addElement(menuitem);
				}

				if (MapZone.shopItems.size() > 0)
				{
					MapZone.sortShopItems();
					GameState.initList(MapZone.shopItems.size(), 10);
				}
				PlayerSession.showPage(9);
				PlayerSession.selection = 0;
				return;
			}
			if ((flags & 1) == 1)
			{
				MapZone.shopDetail.id = readShort();
				MapZone.shopDetail.value = readInt();
				MapZone.shopDetail.kind = readByte();
				byte labelLength = readByte();
				MapZone.shopDetail.label = readStringFixed(0, labelLength);
				byte descriptionLength = readByte();
				MapZone.shopDetail.description = readStringFixed(0, descriptionLength);
				byte noteLength = readByte();
				MapZone.shopDetail.note = readStringFixed(0, noteLength);
				MapZone.shopDetail.level = readShort();
				MapZone.shopDetail.quantity = readShort();
				MapZone.shopDetail.durability = readShort();
				MapZone.shopDetail.attack = readInt();
				MapZone.shopDetail.defense = readInt();
				MapZone.shopDetail.hitPoints = readInt();
				MapZone.shopDetail.manaPoints = readInt();
				MapZone.shopDetail.speed = readInt();
				MapZone.shopDetail.price = readInt();
				PlayerSession.showPage(10);
				return;
			}
		}
	}
	
	private void readMapInfo()
	{
		GameState.hideLoading();
		Flags.sameArea = true;
		GameState.zoneId = readInt();
		int capacity = 40;
		int count = 0;
		int sprites[] = new int[capacity];
		for (count = 0; count < capacity; count++)
		{
			sprites[count] = -1;
		}

		if ((count = readByte()) >= capacity)
		{
			StringCodec.log((new StringBuffer().append("TooManySprInzone ").append(count)).toString());
			count = 39;
		}
		for (int i = 0; i < count; i++)
			sprites[i] = readShort();
		GameState.myPlayer.mapZ = GameState.mapZ = readInt();
		GameState.mapId = readInt();
		GameState.mapVersion = readInt();
		byte areaType = readByte();
	    int region = readVarByte();
		if (GameState.areaType != areaType)
			Flags.sameArea = false;
		if (GameState.region != region)
			Flags.sameArea = false;
		GameState.zoneSprites = sprites;
		GameState.areaType = areaType;
		GameState.region = region;

		GameState.loadZone();
		GameState.zoneFlags = readInt();

		GameState.myPlayer.mapMode = readByte();
		
		GameState.mapName = readText();
		
		MapZone.markers.removeAllElements();
		int actorCount = readByte();
		for (int l1 = 0; l1 < actorCount; l1++)
		{
			int packed;
			byte bActorType = (byte)((packed = readVarByte()) & 0x7f);
			boolean isShow = (packed >> 7) == 0;
			int actorId = readInt();
			int x = readInt();
			int y = readInt();
			String name = readText();
			String title = readText();

			// a nameless actor takes its name from the bracketed part of its title
			if (actorId == 0 && !title.equals(""))
			{
				int open = title.indexOf("\u3010");
				int close = title.indexOf("\u3011");
				if (open >= 0 && close >= 0 && close > open)
					name = title.substring(open + 1, close);
			}
			GameState.addMapActor((byte)bActorType, x, y, actorId, name, title, (byte)0, isShow);
			new MapZone();

			if (isShow){
				MapZone.addMarker(actorId, name, x, y);
			}
		}

		if (readByte() == 1)
		{
			int actorId = readInt();
			int x = readInt();
			int y = readInt();
			String name = readText();
			GameState.addMapActor((byte)0, x, y, actorId, name, "", (byte) 1, true);
			new MapZone();
			MapZone.addMarker(actorId, name, x, y);
		}
		if (GameState.mapId < 10000)
			GameState.resetInstance();
		else if (GameState.mapId > 10000 && GameState.mapId < 20000)
			GameState.inInstance = true;
		GameState.changeState(11);

		(new StringBuffer()).append(GameState.myPlayer.mapMode).append("change map z=").append(GameState.mapZ).append(" M=").append(GameState.mapId).append(" R=").append(GameState.region).toString();
}

}
