import java.util.Vector;

public final class PacketHandler
{
	public static int auxValue = 0;
	public static int packetSeq = 0;
	private static int sequence = 0;
	public static Vector pendingQueue = new Vector();
	private byte[] dataBuffer = null;
	private int readPos = 0;
	private int bufferMark = 0;
	private int stringLength = 0;
	private byte resultCode;
	public static boolean connected = false;
	
		private void handleResultCode()
	{
		byte code;
		
		if ((code = readByte()) == 0)
		{
			GameState.showAlert(GameState.getText(921), true);
			return;
		}

		if (code == 2)
			GameState.showNotice(GameState.getText(922));	
	}

	private void handleConfirmPrompt()
	{
		int requesterId = readInt();
		byte nameLength = readByte();
		
		if (GameState.isPromptBlocked())
		{
			sendHeroSelect(requesterId);
			return;
		}
		
		String name = readStringFixed(0, nameLength);
		if (GameState.showConfirm(5, GameState.getLabel(162), StringCodec.replaceArg(GameState.getText(923), name), 2, 30000L))
		{
			packetSeq = requesterId;
		}
	}

	private void handleDualConfirm()
	{
		int requesterId = readInt();
		int extraValue = readInt();
		String first = readVarString();
		String second = readVarString();
		
		if (GameState.isPromptBlocked())
		{
			sendHeroSelect(requesterId);
			return;
		}
		
		String message = StringCodec.replaceArgs(GameState.getText(924), first, second);
		if (GameState.showConfirm(4, GameState.getLabel(162), message, 2, 30000L))
		{
			packetSeq = requesterId;
			auxValue = extraValue;
		}
	}

		private void updateUnitField()
	{
		int playerId = readInt();
		byte level = readByte();
		
		Player player;
		
		if ((player = CharacterIndex.findPlayer(playerId)) != null)
		{
			if (level > player.level)
				player.playLevelUp();

			player.level = level;
		}
	}

	private void readStringTable2()
	{
		int count = readInt();
		
		if (count < 0 || count > (dataBuffer.length - readPos) / 4)
			return;
		
		GameState.optionIds = new int[count];
		GameState.optionNames = new String[count];
		
		for (int index = 0; index < GameState.optionIds.length; index++)
			GameState.optionIds[index] = readInt();

		for (int index = 0; index < GameState.optionNames.length; index++)
		{
			stringLength = readInt();
			GameState.optionNames[index] = readStringFixed(0, stringLength);
		}
	}

	private static void handleTimerUpdate(int remainingMs, int enabled)
	{
		if (remainingMs < 0 || enabled < 0)
			return;
		
		if (remainingMs == 0)
		{
			if (GameState.timerActive)
				GameState.timerActive = false; 
	    	
			GameState.showAlert(GameState.getText(925), true);
			return;
		}
		
		if (enabled != 0)
		{
			GameState.timerActive = true;
	    	int minutes = 0;
	    	int seconds = 0;
	    	boolean found = false;
			minutes = (remainingMs / 1000) / 60;
			seconds = (remainingMs / 1000) % 60;

			String message = StringCodec.formatInts(GameState.getText(926), minutes, seconds);
			GameState.showAlert(message, true);
			// refresh the existing timer event (id 100000), or add one
			int count = GameState.player.scheduledEvents.size();
			
			for (int index = 0; index < count; index++)
			{
				ScheduledEvent event = null;			
				if ((event = (ScheduledEvent)GameState.player.scheduledEvents.elementAt(index)) != null)
				{
					if (event.id == 100000)
					{
						found = true;
						event.endTime = GameState.currentTime() + remainingMs;
						return;
					}
				}
			}
			
			if (!found)
			{
				ScheduledEvent event   = new ScheduledEvent();
				event.endTime          = GameState.currentTime() + remainingMs;
				event.id               = 100000;
				event.icon             = GameConfig.iconOffsets[14] + 256;
				event.type             = 1;
				event.label            = GameState.getText(927);				
				
				GameState.player.scheduledEvents.addElement(event);
			}
		}
		else
		{
			GameState.timerActive = false;
			GameState.showNotice(GameState.getText(928));
			int count = GameState.player.scheduledEvents.size();
			
			for (int index = 0; index < count; index++)
			{
				ScheduledEvent event = null;			
				if ((event = (ScheduledEvent)GameState.player.scheduledEvents.elementAt(index)) != null)
				{
					if (event.id == 100000)
					{
						GameState.player.scheduledEvents.removeElementAt(index);
						return;
					}
				}
			}
		}
	}

	private void readIntArray()
	{
		byte count = readByte();
		GameState.choiceIndex  = 0;
		GameState.choicesReady = true;
		if (count > 0)
		{
			GameState.choiceValues = new int[count];
			
			for (int index = 0; index < GameState.choiceValues.length; index++)
				GameState.choiceValues[index] = readVarByte();
		}
	}

	private void setPlayerNames()
	{
		String name = readVarString();
		String subtitle = readVarString();
		
		if (GameState.player != null)
		{
			GameState.player.name     = name;
			GameState.player.subtitle = subtitle;
		}
	}

		private void setUnitName()
	{
		int            characterId = readInt();
		String         name = readVarString();
		CharacterIndex character;
		
		if ((character = CharacterIndex.findPlayer(characterId)) != null)
			character.name = name;
	}

		private void applyStatChanges()
	{
		int     playerId = readInt();
		Player  player;
		
		if ((player = CharacterIndex.findPlayer(playerId)) != null)
		{
			int count = readVarByte();
			
			for (int index = 0; index < count; index++)
			{
				int statIndex = readVarByte();
				int value = readVarShort();
				
				if (statIndex >= 0 && statIndex < 15)
				{
					player.setStat(statIndex, value);
				}
			}
		}
	}

	private static void showSystemMessage(int kind, int amount)
	{
		if (kind < 0 || amount < 0)
			return;
		
		switch (kind)
		{
			case 0:
				if (amount == 0)
					ItemBox.postMessage(GameState.getText(929), 0);				
				else
					ItemBox.postMessage(new StringBuffer().append(GameState.getText(930)).append(amount).toString(), 5);
				break;
			default:
				if (amount == 0)
					ItemBox.postMessage(GameState.getText(931), 0);				
				else
					ItemBox.postMessage(new StringBuffer().append(GameState.getText(932)).append(amount).toString(), 6);
		}
	}

	private static void handleTutorialStep(int step)
	{
		if (step == 1)
		{
			if (GameState.player.level > 5)
			{
				GameState.showHint(5);
				TimedNotice.show(95, 56, 180, 1, 5000, GameState.getLabel(381));
				GameState.hintTimes[0] = GameState.currentTime();
				return;
			}
		}
		GameState.clearHint(5);
	}

	private static void handleItemUse(int itemId, int position)
	{
		if (position == -1)
			return;

		if (GameState.player.level < 5)
			return;

		if (GameState.equipment == null || GameState.inventory == null)
			return;

		Item2 item = null;

		if ((item = GameState.inventory.getItem(position)) == null)
			StringCodec.log(new StringBuffer().append(GameState.getText(933)).append(itemId).append(" pos ").append(position).toString());
		else if (item.templateId != itemId)
			StringCodec.log(new StringBuffer().append(GameState.getText(933)).append(itemId).append(" pos ").append(position).toString());
		
		boolean upgrade = false;
		
		if (upgrade = Item2.isUpgrade(item, GameState.equipment))
		{
			GameState.showHint(4);
			TimedNotice.show(95, 56, 180, 1, 5000, GameState.getLabel(380));
			GameState.hintTimes[1] = GameState.currentTime();
		}
	}

	private void handleSlotQuantity()
	{
		short boxIndex = readShort();
		short slot = readShort();
		short quantity = readShort();
		
		ItemBox box = null;
		Item2   item = null;

		if (boxIndex < ItemBox.boxes.size() && boxIndex >= 0)
		{
			if ((box = (ItemBox)ItemBox.boxes.elementAt(boxIndex)) != null)
			{
				if ((item = box.getItem(slot)) != null)
				{
					if (quantity > 0)
						item.quantity = quantity;
				}
			}
		}
	}
			
	private void handleEventSwitch()
	{
		GameState.closeWaitDialog();		
		int eventId = readInt();
		int value = readInt();
		
		switch (eventId)
		{
			case 100004:
				String message = StringCodec.formatInt(GameState.getText(934), value);
				GameState.showAlert(message, true);
				break;
						
			default:
		}
	}
	
	private void handleRankChange()
	{
		int targetId = readInt();
		byte status = readByte();
		
		int rank = 0;
		int extraValue = 0;
		
		if (status == 0) {
			GameState.showAlert(GameState.getText(935), true);
			return;
		}
		
		rank = readInt();
		extraValue = readInt();

		if ((rank < 10000))
		{
			GameState.player.rank = rank;
			beginPacket(16, (short) 1119);
			writeInt(GameState.player.id);
			writeInt(targetId);
			writeInt(extraValue);
			sendPacket();
			GameState.showWaiting();
		}
		else
		{
			GameState.showAlert(GameState.getText(936), true);
		}
		
		GameState.closeWaitDialog(); 
	}
	
	private void handleCommandResult()
	{
		int result = readInt();
		
		switch (result)
		{
			case 0:
				GameState.showAlert(GameState.getText(937), true);
				break;
				
			case 1:
				GameState.showNotice(GameState.getText(938));
				break;
				
			case 2:
				GameState.showNotice(GameState.getText(939));
				break;
				
			default:
		}			
		
		GameState.closeWaitDialog();
	}

	private void handleNoticeWithName()
	{
		resultCode = readByte();
		stringLength = readInt();
		String name = readStringFixed(0, stringLength);
		
		if (1 == resultCode)
		{
			GameState.showAlert(new StringBuffer().append(GameState.getText(941)).append(name).toString(), true);
		}
		else if (2 == resultCode)
		{
			GameState.showAlert(GameState.getText(898), true); 
		}

		GameState.closeWaitDialog();
	}

	private void handleNoticeAlt()
	{
		resultCode = readByte();
		stringLength = readInt();
		String name = readStringFixed(0, stringLength);
		
		if (1 == resultCode)
		{
			GameState.showAlert(new StringBuffer().append(GameState.getText(941)).append(name).toString(), true);
		}
		else if (2 == resultCode)
		{
			GameState.showAlert(GameState.getText(942), true);
		}
		
		GameState.closeWaitDialog();
	}

	private void handleResultWithValues()
	{
		resultCode = readByte();
		int first = readInt();
		int second = readInt();
		
		if (1 == resultCode)
		{
			GameState.showAlert(StringCodec.formatInts(GameState.getText(943), first, second), true);
		}

		GameState.closeWaitDialog();
	}

	private void handleYesNoResult()
	{
		resultCode = readByte();

		if (2 == resultCode)
		{
			GameState.showNotice(GameState.getText(944));
		}
		else if (1 == resultCode)
		{
			GameState.showNotice(GameState.getText(945));
		}

		GameState.closeWaitDialog();
	}

	private static void handleAlertClose()
	{
		GameState.showAlert(GameState.getText(946), true);
		GameState.closeWaitDialog();
	}

	private void handleStatusCode()
	{
		int status = readInt();
		
		switch (status)
		{
			case 0:
				GameState.showNotice(GameState.getText(944));
				break;
							
			case 1:
				GameState.showAlert(GameState.getText(947), true);
				break;
							
			case 2:
				GameState.showAlert(GameState.getText(948), true);
				break;
							
			case 3:
				GameState.showAlert(GameState.getText(949), true);
				break;
							
			case 4:
				GameState.showNotice(GameState.getText(950));
				break;
								
			case 5:
				GameState.showNotice(GameState.getText(950));
				break;
								
			case 6:
				GameState.showNotice(GameState.getText(951));
				break;
				
			case 7:
				GameState.showAlert(GameState.getText(952), true); 
				break;

			default:				
		}
		
		GameState.closeWaitDialog();
	}

	private void handleSetNameNotice()
	{
		resultCode = readByte();
		stringLength = readInt();
		GameState.player.name = readStringFixed(0, stringLength);
		
		if (1 == resultCode)
		{
			GameState.showMessage(GameState.getText(956), 5);
		}
		else if (0 == resultCode)
		{
			GameState.showPopup(GameState.getText(957));
		}
		else if (0 == resultCode)
		{
			GameState.showPopup(GameState.getText(958));
		}
		
		GameState.closeWaitDialog();
	}

	private void handleStatsTable()
	{
		int first = readInt();
		int second = readInt();
		int third = readInt();
		int fourth = readInt();
		int extra = readInt();
		int total = first + second + third + fourth;
		
		ItemNames.entries[0][1] = new StringBuffer().append(first).append("").toString();
		ItemNames.entries[1][1] = new StringBuffer().append(second).append("").toString();
		ItemNames.entries[2][1] = new StringBuffer().append(third).append("").toString();
		ItemNames.entries[3][1] = new StringBuffer().append(fourth).append("").toString();
		ItemNames.entries[4][1] = new StringBuffer().append(total).append("").toString();
		ItemNames.entries[5][1] = new StringBuffer().append(extra).append("").toString();

		GameState.closeMenus();
		GameState.setMenu(28);
        GameState.menuPage = 6;
		GameState.statsMenu.reset();
		GameState.statsMenu.setMode(16);
	}

	private void readUnitTable()
	{
		GameState.entryTitle    = readString();
		GameState.entrySubtitle = readString();
		byte entryCount = readByte();
		
		if (entryCount < 0)
			entryCount = 0;
		
		GameState.entryIds      = new int[GameState.entryCount = entryCount];
		GameState.entryClasses  = new short[GameState.entryIds.length];
		GameState.entryLevels   = new short[GameState.entryIds.length];
		GameState.entryNames    = new String[GameState.entryIds.length];
		
		for (int index = 0; index < GameState.entryIds.length; index++)
		{
			GameState.entryIds[index]     = readInt();
			GameState.entryLevels[index]  = readShort();
			GameState.entryClasses[index] = readShort();
			GameState.entryNames[index]   = readString();
		}
		
		
		GameState.refreshList();
	}

	private void updateUnitStats()
	{
		int playerId = readInt();
		int hpPercent = readVarByte();
		int mpPercent = readVarByte();
		int level = readVarByte();
		
		if (playerId == GameState.player.id)
			return;
		
		for (int index = 0; index < GameState.nearbyPlayers.size(); index++)
		{
			Player other = (Player)GameState.nearbyPlayers.elementAt(index);
			if (other.id == playerId)
			{	
				other.hpPercent = (byte)hpPercent;
				other.stats[4]  = 100;
				other.stats[5]  = 100;
				other.mpPercent = (byte)mpPercent;
				other.level     = (byte)level;
			}
		}
	}

	private void applyUnitUpdate(boolean self)
	{
		int characterId = 0;
		
		if (self)
			characterId = GameState.player.id;
		else
			characterId = readInt();
		
		CharacterIndex character = null;
		byte flags = readByte();
		
		if ((character = CharacterIndex.findCharacter(characterId)) != null)
		{
			if (self)
			{
				Player player = GameState.player;
				
				if ((flags & 1) != 0)
				{
					int hp = readInt();
					
					if ((flags & 0x40) != 0)
					{
						player.showHpDelta(readInt());
					}
					
					if (Player.currentHp > 0)
					{
						if (hp <= 0)
						{
							GameState.timerActive = false;
							player.setState(5);
						}
					}

					GameState.player.setHp(hp);
					new StringBuffer().append("HP updating HP=").append(Player.currentHp).append(" Name=").append(player.name).toString();
				} 
				
				if ((flags & 2) != 0)
				{
					int maxHp = readInt();
					player.stats[4] = maxHp;
					new StringBuffer().append("HPMax updating HPMax=").append(player.stats[4]).append(" Name=").append(player.name).toString();
				}
				
				if ((flags & 4) != 0)
				{
					int mp = readVarShort();
					
					if ((flags & 0x40) != 0)
					{
						player.showMpDelta(readShort());
					}
					
					GameState.player.setMp(mp);						
					new StringBuffer().append("MP update MP =").append(Player.currentMp).append(" Name=").append(player.name).toString();
				} 
				
				if ((flags & 8) != 0)
				{
					int maxMp = readVarShort();
					player.stats[5] = maxMp;
					new StringBuffer().append("MPMax update MPMax=").append(player.stats[5]).append(" Name=").append(player.name).toString();
				}
			}
			else
			{
				int hpPercent = 0;
				if ((flags & 1) != 0 || (flags & 2) != 0)
				{
					hpPercent = readVarByte();
					character.hpPercent = (byte)hpPercent;
				
					if (hpPercent <= 0)
					{
						character.die();
					}
					new StringBuffer().append("HP% update HP=").append(character.hpPercent).append(" Name=").append(character.name).toString();
				}
						
				else if ((flags & 4) != 0 || (flags & 8) != 0)
				{
					character.mpPercent = (byte)readVarByte();
					new StringBuffer().append("MP% update MP=").append(character.mpPercent).append(" Name=").append(character.name).toString();
				}
			}
		}
	}
	
	private void skipPadding()
	{
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
	}

	private void loadUnitData()
	{
		GameState.closeWaitDialog();
		Player player = null; 
		int playerId = readInt();
		
		if ((player = CharacterIndex.findPlayer(playerId)) == null)
		{
			player = new Player();
		}
		
		String name = readString();
			
		player.name = name;
				
		for (int field = 0; field <= 6; field++)
		{
			switch (field)
			{
				case 0:
					player.race = readByte();
					break;
					
				case 1:
					player.profession = readByte();
					break;
					
				case 2:
					player.appearance = readByte();
					break;
					
				case 3:
					player.level = readByte();
					break;
					
				case 4:
					readInt();
					break;
					
				case 5:
					ItemBox.gold = readInt();
					break;
			
				case 6:
					ItemBox.crystals = readInt();
					break;
			}			
		}
		
		int points = readInt();
		
		for (int stat = 0; stat < 15; stat++)
		{
			if (stat == 4)
				player.stats[stat] = readInt();
			else
				player.stats[stat] = readVarShort();
		}

		int companionType = readVarByte();
		
		int companionId = -1;
		
		if (companionType > 0 && companionType <= 3)
		{
			companionId = readInt();
		}
		
		if (GameState.viewedEquipment == null)
			GameState.viewedEquipment = new ItemBox(1, 14, 2);
		else
			GameState.viewedEquipment.clear();
		
		byte itemCount = readByte();
		
		for (int index = 0; index < (int)itemCount; ++index)
		{
			
			ByteReader reader = new ByteReader(this.dataBuffer, this.readPos);
			
			Item2 item = Item2.read(reader);
			this.readPos += reader.getLength();
			GameState.viewedEquipment.putItem(item, item.slot);
		}
		
		if (player.sprite == null)
		{
			player.createSprite(player.name, player.id, player.race, player.profession);
		}
		
		applyAttributes(player, false);
		player.points = points;
		
		player.guildName = readVarString();
		player.partnerName = readVarString();
		readVarString();
		
		readSkillSlots(false);
		player.reputation = readInt();
		ItemBox.ownerNote = readVarString();

		if (companionId >= 0)
		{
			player.setCompanion(companionType, 0, companionId);
		}

		ItemBox.showProfile(player);

		GameState.viewedName  = name;
		GameState.previousBox = null;
		GameState.activeBox   = GameState.viewedEquipment;
		GameState.activeBox.setCursor(0, 0, 0, 0);
		GameState.changeState(1, false);
	}
	
	
	private void readSkillSlots(boolean equipped)
	{
		ItemBox box = null;
		if (equipped) {
			box = GameState.equipment;
		} else {
			box = GameState.viewedEquipment;
		}
		if (box == null)
			return;

		for (int index = 0; index < 2; index++)
		{
			boolean present;
			present = (readByte() == 1);
			
			if (!equipped || present)
			{
				Item2 item = new Item2();
				byte slot;
				byte value;
				
				item.slot = (slot = (byte)(readByte() + 12));
							
				if ((value = readByte()) == 0)		// empty slot
				{
					box.removeItem(slot);
				}
				else
				{
					if (slot == 12)
					{
						item.kind = (short)(value + 66 - 1);
						item.bonus = readByte();
							
						switch (item.kind)
						{
							case   66:
								item.description = new StringBuffer().append(GameState.getText(961)).append(item.bonus).toString();
								break;
								
							case   67:
								item.description = new StringBuffer().append(GameState.getText(962)).append(item.bonus).toString();
								break;
									
							case   68:
								item.description = new StringBuffer().append(GameState.getText(963)).append(item.bonus).toString();
								break;
								
							case   69:
								item.description = new StringBuffer().append(GameState.getText(964)).append(item.bonus).toString();
								break;
								
							case   70:
								item.description = new StringBuffer().append(GameState.getText(965)).append(item.bonus).toString();
								break;
						
							default:
						}
					}
					else if (slot == 13)
					{
						item.kind = 65;
						item.bonus = value;
						item.description = new StringBuffer().append(GameState.getText(966)).append(value).toString();
					}

					item.category = 3;
					item.quantity = 1;
					
					byte attributeCount = readByte();

					item.attributes = new int[1][Math.max(0, (int)attributeCount)];
					
					for (int attribute = 0; attribute < attributeCount; attribute++)
					{
						item.attributes[0][attribute] = readShort();
					}
					
					box.putItem(item, slot); 
				} 
			} 
		} 
	}

	private void handleSessionStart()
	{
		readInt();
		GameState.welcomeText = readString(); 
		GameState.closeMenus();
		GameState.prepareWorld();
		GameState.clearSelection();
		GameState.changeState(5, true);
		GameState.loginStep = 3;
	}

		private void handleGroupResult()
	{
		GameState.closeWaitDialog();
		
		ItemBox.resetSelection();
		byte result = readByte();
		
		switch (result)
		{
			case 0:
				GameState.showAlert(GameState.getText(967), true);
				break;
				
			case 1:
				GameState.showAlert(GameState.getText(969), true);
				break;
				
			case 2:
				GameState.showAlert(GameState.getText(968), true);
				break;
				
			case 3:
				GameState.showAlert(GameState.getText(970), true);			
				break;
				
			case 4:
				GameState.showAlert(GameState.getText(971), true);
				break;
				
			default:
		}			
		
		ItemBox.setActive(false);
		GameState.clearSelection();
		ItemBox.selected = null;
		GameState.closeMenus();
	}
	
	private void readItemList()
	{
		GameState.closeWaitDialog();
		
		ItemBox.resetSelection();
		ItemBox.mode      = 2;
		ItemBox.sessionId = readInt();
		
		byte itemCount = readByte();
		
		for (int index = 0; index < itemCount; index++)
		{
			ByteReader reader = new ByteReader(this.dataBuffer, this.readPos);
	
			Item2 item = Item2.read(reader);
			this.readPos += reader.getLength();
			item.slot = (byte)index;
			
			if (GameState.listingBox != null)
				GameState.listingBox.putItem(item, item.slot);
		}
		
	}

	private void handleChatRequest()
	{
		int requestType = readInt();
		int requesterId = readInt();
		stringLength = readInt();
		String name = readStringFixed(0, stringLength);
		
		if (Player.currentHp > 0)
		{
			if (GameState.isPromptBlocked())
			{
				sendHeroSelect(requesterId);
				return;
			}
			
			GameState.requestName = name;
			GameState.requestType = requestType;
			GameState.requesterId = requesterId;
			GameState.showConfirm(1, GameState.getLabel(162), new StringBuffer().append("^b").append(name).append("^b").append(GameState.getLabel(221)).toString(),	2, 30000L);
			return;
		}
		
		sendRequestReply(requestType, requesterId, 3);
	}
	
	private void handleItemAdd()
	{
		byte boxType = readByte();		
		ByteReader reader = new ByteReader(this.dataBuffer, this.readPos);
		
		Item2 item = Item2.read(reader);
		this.readPos += reader.getLength();
		ItemBox box = ItemBox.getBox(boxType, false, 0);
		box.putItem(item, item.slot);

		GameState.refreshContainer(boxType);
		
		if (GameState.inventory.freeSlots() <= 3)
		{
			GameState.showHint(21);
			TimedNotice.show(95, 56, 180, 1, 5000, GameState.getLabel(382));
			GameState.hintTimes[2] = GameState.currentTime();
		}

		ItemBox.resetSelection();
	}

	private void readMatrixValues()
	{
		for (int row = 0; row < GameConfig.valueTable.length; row++)
		{
			for (int column = 0; column < GameConfig.valueTable[row].length; column++)
			{
				GameConfig.valueTable[row][column] = readInt();
			}
		}
		
		GameState.refreshConfig();
	}

	private void handleShopUpdate()
	{
		byte boxType = readByte();
		
		if ((int)boxType == 2)
			ItemBox.npcId = readInt();

		ItemBox box = ItemBox.getBox(boxType, true, readByte());
		byte itemCount = readByte();	
		
		for (int index = 0; index < (int)itemCount; index++)
		{
			
			ByteReader reader = new ByteReader(this.dataBuffer, this.readPos);
			
			Item2 item = Item2.read(reader);
			this.readPos += reader.getLength();
			
			if (box != null)
			{
				box.putItem(item, item.slot);
			}
		}

		if ((int)boxType == 1)
		{
			GameState.equipment.refresh();
		}

		if ((int)boxType == 0)
		{
			int lowCount = GameState.inventory.countType(512);
			int highCount = GameState.inventory.countType(1024);
			
			if ((lowCount <= 3) || (highCount <= 3))
			{
				if (GameState.player.level > 5)
				{
					GameState.showHint(2);
					TimedNotice.show(95, 56, 180, 1, 5000, GameState.getLabel(378));
				}
			}
			
			if (GameState.inventory.freeSlots() <= 3)
			{
				GameState.showHint(21);
				TimedNotice.show(95, 56, 180, 1, 5000, GameState.getLabel(382));
				GameState.hintTimes[2] = GameState.currentTime();
			}
		}

		GameState.refreshContainer(boxType);

		if (box == GameState.storageBox)
		{
			GameState.changeState(6, true);
			if (GameState.isWaiting())
			{
				GameState.closeWaitDialog();
			}
		}
	}

}
