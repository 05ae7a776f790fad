import java.util.Vector;

/**
 * Decodes inbound packet payloads from the current buffered message and maps
 * them into gameplay state, and serialises outbound messages into the single
 * shared byte buffer.
 */
public final class PacketHandler {
    public static int auxValue = 0;
    public static int packetSeq = 0;
    public long startTime = GameState.currentTime();
    public Connection connection;
    private byte[] buffer;
    private short writePos = 0;
    // Read cursor over the current inbound message's bytes.
    private byte[] dataBuffer = null;
    private int readPos = 0;
    private short command = 0;
    // Type of the message being decoded.
    private int bufferMark = 0;
    private int stringLength = 0;
    private byte resultCode;
    public static boolean connected = false;
    // Bit offset consumed by the static readBits helper.
    private static int sequence = 0;
    private static int sharedValue;
    // Objects that recently left the view, kept so they can be reused when they come back.
    public static Vector pendingQueue = new Vector<>();

    private boolean closed;

    /** Resets the bit offset before a new bit-packed read sequence. */
    public static void resetBitPos(){
        sequence = 0;
    }

    /** Reads 'width' bits of value at the current bit offset, then advances the offset by 'width'. */
    public static int readBits(long value, int width){
        int result;
        int offset = sequence;
        int end  = width;
        
        if( offset<0 || end<1){
            result  =  0;
        }else{
            result  =  (int)((value >> offset) & ((1 << end) - 1));
        }
        sequence  +=  width;
     
        return result;
    }

    /** Searches the recent-object queue for 'targetId' and takes the match out; reusePolicy=false puts it back at the end of the queue. */
    private static CharacterIndex findRecentObject(int targetId, boolean reusePolicy){
        CharacterIndex entry;
        
        for(int index = 0; index < pendingQueue.size(); index++){
            entry = (CharacterIndex)pendingQueue.elementAt(index);
            if(entry!=null && entry.id == targetId){
                pendingQueue.removeElementAt(index);
                if(!reusePolicy) {
                    pendingQueue.addElement(entry);
                }
                return entry;
            }
        }
        
        return null;
    }

    /** Reads an object id and asks the server for the object's full data if it is unknown, else for its updating data. */
    private void requestObjectUpdate(){
        int objectId = readInt();
        CharacterIndex target;
        if((target = CharacterIndex.findById(objectId)) ==null){
            target  =  findRecentObject(objectId,false);
        }
        if(target == null){
            requestObjectFull(objectId);
            new StringBuffer().append("request full data of object  id").append(objectId).toString();
        }else{
            writeHeader(8, (short)0x0867);
            writeInt(objectId);
            flushBuffer();
            new StringBuffer().append("request  object updating data id  ").append(objectId).toString();
        }
    }

    /** Handles a "leave view" message: payload = uid; removes the object (never the local player) from active lists and pushes it to the recent queue. */
    private void leaveView(){
        Actor leaveActor;
        int leaveId = readInt();
        if(GameState.localPlayer==null || leaveId == GameState.localPlayer.id){
            return;
        }
        if((leaveActor = CharacterIndex.findById(leaveId)) ==null){
            return;
        }
                
        new StringBuffer().append("leave view id ").append(leaveId).toString();
        if(leaveActor == Player.currentTarget){
            Player.currentTarget  = null;
        }
        CharacterIndex.removeById(leaveId);

        if(leaveActor.isPlayer()){
            ((Player)leaveActor).setInView(false);
        }
        if(pendingQueue.size() >= 20){
            pendingQueue.removeElementAt(0);
        }
        // keep leaveActor as a recent target for later
        pendingQueue.addElement(leaveActor);
        for(int i = 0 ; i < pendingQueue.size(); i++){
            if(pendingQueue.elementAt(i) == null){
                pendingQueue.removeElementAt(i);
                i--;
            }
        }
    }

    /** Handles a player data-in-view message: unpacks state flags, name and title and applies them to the player, creating it when it is on the current map. */
    private void readPlayerData(){
        boolean newPlayer = false;
        int playerId = readInt();
        int sceneId = readInt();
        int x = readVarShort();
        int y = readVarShort();
        long flags = readUnsignedInt();
        resetBitPos();
        int dir3 = readBits(flags, 3);
        readBits(flags, 4);
        int level = readBits(flags, 8);
        int bVisible = readBits(flags, 1);
        int bVip = readBits(flags, 1);
        int bTitle = readBits(flags, 1);
        int bTeam = readBits(flags, 1);
        int wearOrnament = readBits(flags, 3);
        int weaponId = readBits(flags, 3);
        readBits(flags, 1);
        readBits(flags, 1);
        int bBossTitle = readBits(flags, 1);
        byte categoryId = (byte)readBits(flags, 4);
        long flags2 = readVarByte();
        resetBitPos();
        byte status = (byte)readBits(flags2, 2);
        int faceId = readVarByte();
        int clothesId = readVarByte();
        String roleName = readString();
        int monsterId2 = 0;
        int monsterBase = 0;
        int monsterId1 = 0;
        if(bVip == 1){
            monsterId2 = readVarByte();
            monsterBase = readInt();
            monsterId1 = readVarShort();
        }
        int hp = readVarShort();
        short titleImgId = -1;
        String titleLabel = "";
        byte b4 = 0;
        byte b5 = 0;
        byte b6 = 0;
        byte b7 = 0;
        if(bTitle == 1){
            titleImgId = this.readShort();
            titleLabel = readStringFixed(0,readByte());
            b4 = readByte();
            b5 = readByte();
            b6 = readByte();
            b7 = readByte();
        }
        Player player2;
        if(GameState.localPlayer!=null && playerId == GameState.localPlayer.id){
            player2 = GameState.localPlayer;
        }else{
            player2 = CharacterIndex.findPlayer(playerId);
        }
        if(null == player2 && sceneId == GameState.currentMapId){
            newPlayer  = true;
            player2  = new Player();
        }
        if(player2 == null){
            return ;
        }
        player2.inAction = bVisible == 1;
        player2.teamFlag = (byte)bTeam;
        player2.init(roleName,playerId,(byte)weaponId, (byte)wearOrnament);
        player2.statusBits = status;
        if(bBossTitle == 1){
            player2.tagText = readStringFixed(0,readByte());
            player2.tagId = readInt();
            player2.tagValue = readInt();
        }
        player2.iconId = readShort();
        applyAttributes(player2, false);
        player2.place(sceneId, x, y, dir3);
        player2.setTitle(titleImgId, titleLabel, b4, b5, b6, b7);
        player2.setAttachment(monsterId2, monsterId1, monsterBase);
        player2.level = (byte)level;
        player2.status = (byte)faceId;
        player2.subStatus = (byte)clothesId;
        player2.category = categoryId;
        player2.setAttr(6, hp);
        Player.register(player2);
        if(newPlayer){
            CharacterIndex.players.addElement(player2);
        }else{
            
            GameState.refreshPlayers();
            if(!CharacterIndex.players.contains(player2)) {
                CharacterIndex.players.addElement(player2);
            }
        }
        new StringBuffer().append(categoryId).append("data of player id").append(playerId).append(" X=").append(x).append(" y=").append(y).append(" Name=").append(player2.name).toString();
    }

    /** Handles a player attribute/position update: applies fresh stats, position, title and name to an existing or recently seen player. */
    private void readPlayerUpdate(){
        boolean bNew;
        Actor ob;
        bNew = false;
        int uid = readInt();
        if((ob = CharacterIndex.findPlayer(uid)) ==null && (ob = findRecentObject(uid, true)) !=null) {
            bNew  = true;
        }
        if(ob ==null || !ob.isPlayer()){
            new StringBuffer().append("receive updating data of player,but here has no data id").append(uid).toString();
        } else {
            Player plr = (Player)ob;
            int sceneId = readInt();
            int x = readVarShort();
            int y = readVarShort();
            long l2 = readUnsignedInt();
            resetBitPos();
            int dir = readBits(l2, 3);
            readBits(l2, 4);
            int level = readBits(l2, 8);
            boolean visible = readBits(l2, 1) == 1;
            boolean isBoss = readBits(l2, 1) == 1;
            boolean hasActiveTitle = readBits(l2, 1) == 1;
            readBits(l2, 1);
            boolean hasTitleMsg = readBits(l2, 1) == 1;
            byte marry = (byte)readBits(l2, 4);
            byte status = (byte)readBits(l2, 2);
            int category = readVarByte();
            int party = readVarByte();
            int attachA = 0;
            int attachB = 0;
            int attachC = 0;
            if(isBoss){
                attachA  = readVarByte();
                attachB  = readInt();
                attachC  = readVarShort();
            }
            int ha = readVarShort();
            short titleImg = -1;
            byte hr = 0;
            byte hg = 0;
            byte hb = 0;
            byte ha2 = 0;
            String as = "";
            if(hasActiveTitle){ 
                titleImg = readShort();
                as  = readStringFixed(0,readByte());
                hr = readByte();
                hg = readByte();
                hb = readByte();
                ha2 = readByte();
            }
            if(hasTitleMsg){
                plr.tagText = readStringFixed(0,readByte());
                plr.tagId = readInt();
                plr.tagValue = readInt();
            }
            plr.inAction = visible;
            plr.iconId = readShort();
            applyAttributes(plr, false);
            plr.statusBits = status;
            plr.mapId = sceneId;
            plr.place(sceneId,x, y, dir);
            plr.setTitle(titleImg, as, hr, hg, hb, ha2);
            plr.setAttachment(attachA, attachC, attachB);
            plr.level = (byte)level;
            plr.status = (byte)category;
            plr.subStatus = (byte)party;
            plr.category = marry;
            plr.setAttr(6, ha);
            Player.register(plr);
            if(bNew){
                CharacterIndex.players.addElement(plr);
            }
            else{
                GameState.refreshPlayers();
                if(!CharacterIndex.players.contains(plr)) {
                    CharacterIndex.players.addElement(plr);
                }
            }
            if(plr.status != 0){
                plr.setMotion(0);
            }
            plr.name = readVarString();
            new StringBuffer().append(marry).append("player update data id").append(uid).append(" X=").append(x).append(" y=").append(y).append(" Name=").append(plr.name).toString();
        }
    }

    /** Handles a monster data-in-view message: unpacks position, type, state, name and optional move target, applying them to the monster (created when on the current map). */
    private void readMonsterData(){
        boolean bNew = false;
        int uid = readInt();
        int sceneID = readInt();
        int x1 = readVarShort();
        int y1 = readVarShort();
        long flags = readUnsignedInt();
        resetBitPos();
        int dir = readBits(flags, 3);
        int state = readBits(flags, 8);
        short tblID = readShort();
        int subType = readBits(flags, 8);
        readBits(flags, 1);
        int specialAction = readBits(flags, 1);
        int isMove = readBits(flags, 1);
        int hasHate = readBits(flags, 1);
        int animBase = readVarByte();
        int hpValue = readVarByte();
        int flagStatus = readVarByte();
        int extraValue = readVarByte();
        String monsterName = readString();
        int x2 = x1;
        int y2 = y1;
        short moveTime = 0;
        if(isMove == 1){
            x2  = readVarShort();
            y2  = readVarShort();
            moveTime = readShort();
        }
        int hateDefault = 0;
        if(hasHate > 0){
            hateDefault  = readInt();
        }
        MonsterObject mon = CharacterIndex.findMonster(uid);
        if(mon == null && sceneID == GameState.currentMapId){
            mon  = new MonsterObject();
            bNew  = true;
        }
        if(mon==null){
            return;
        }
        mon.typeId = tblID;
        mon.resource = Codec.load(GameState.monsterData(mon.typeId));
        mon.init(monsterName,uid,state);
        mon.reset();
        mon.animBase = animBase;
        mon.status = (byte)flagStatus;
        mon.subStatus = 0;
        mon.grade = (byte)subType;
        mon.hpValue = hpValue;
        mon.place(sceneID, x1, y1, dir);
        mon.ownerId = hateDefault;
        mon.extraValue = extraValue;
    
        if(specialAction == 1){
            mon.inAction = true;
            mon.setAnimation(4, mon.animBase + 4);
        }else{
            mon.inAction = false;
            if(x1 == x2 && y1 == y2){
                mon.setAnimation(0, 0);
            }else{
                mon.setAnimation(1, 1);
                mon.moveTo(x2, y2, moveTime);
            }
        }
        if(bNew){
            CharacterIndex.monsters.addElement(mon);
        }
        new StringBuffer().append(hateDefault).append("data of monster id ").append(uid).append(" X=").append(x1).append(" y=").append(y1).append(" Name=").append(monsterName).toString();
    }

    /** Handles a monster movement/position update: payload = uid, (x,y), (targetX,targetY), moveTime, and a bit-packed flags byte. Updates or re-inserts the monster. */
    private void readMonsterUpdate(){
        int flag2;
        boolean bNew;
        int x1;
        int y1;
        int x2;
        int y2;
        short moveTime;
        int flagStatus;
        Actor ob;
        bNew  = false;
        int uid = readInt();
        x1 = readVarShort();
        y1 = readVarShort();
        x2 = readVarShort();
        y2 = readVarShort();
        moveTime = readShort();
        int flags = readVarByte();
        resetBitPos();
        flag2 = readBits(flags,1);
        flagStatus = readBits(flags,7);
        if((ob = CharacterIndex.findMonster(uid)) == null && (ob = findRecentObject(uid,true))!=null){
            bNew  = true;
        }
        if(ob == null || !ob.isMonster()){
            new StringBuffer().append("receive updating data of monster ,but here has no data id").append(uid).toString();
        } else {
            
            MonsterObject ob2 = (MonsterObject)ob;
            
            ob2.status = (byte)flagStatus;
            ob2.posX = x1;
            ob2.posY = y1;
            if(flag2 == 1){
                ob2.setAnimation(6, 4);
            }else{
                ob2.inAction = false;
                if(x1 == x2 && y1 == y2){
                    ob2.setAnimation(0, 0);
                    ob2.stop();
                }else{
                    ob2.setAnimation(1, 1);
                    ob2.moveTo(x2, y2, moveTime);
                }
            }
            
            if(bNew){
                CharacterIndex.monsters.addElement(ob2);
            }
            
            new StringBuffer().append("monster update data id").append(uid).append(" X=").append(x1).append(" Y=").append(y1).append(" Name=").append(ob2.name).toString();
        }
    }

    /** Handles an object tag update: payload = uid, then a length-prefixed text and two ints applied to the object's player, if both exist. */
    private void readObjectExtra(){
        Actor2 obj;
        int uid = readInt();
        if((obj = CharacterIndex.findActor2(uid)) == null || obj.player==null) {
            return;
        }
        int extra = readByte();
        
        obj.player.tagText = readStringFixed(0,extra);
        obj.player.tagValue = readInt();
        obj.player.tagId = readInt();
    }

    /** Requests the full data of an unknown object from the server. */
    private void requestObjectFull(int objectId){
        writeHeader(8, (short)0x0866);
        writeInt(objectId);
        flushBuffer();
    }

    /** Handles an attack event: payload = attackerID, targetID, animation, and (x,y) for message type 18; turns the attacker, plays the attack and reacts when the local player is the target. */
    private void readAttack(){
        int toID;
        CharacterIndex fromOB;
        int x ;
        int y;
        int state;
        int fromID = readInt();
        toID = readInt();
        state = readVarShort();
        x = y = 0;
        if(bufferMark == 18){
            x  = readVarShort();
            y  = readVarShort();
        }
        if((fromOB = GameState.findObject(fromID)) !=null){
            if(fromOB.isDead()) {
                return;
            }
            fromOB.prepareAttack();
            CharacterIndex ob;
            if(x != 0 || y != 0){
                if(!fromOB.isLocal){
                    fromOB.posX = x;
                    fromOB.posY = y;
                }
                if(fromOB.isLocal && CharacterIndex.canMoveTo(x, y)){
                    new StringBuffer().append("attacking move to physical place").append(x).append(" ").append(y).toString();
                }
            }
            if((ob = GameState.findObject(toID)) !=null){
                fromOB.faceTo(ob.posX, ob.posY);
                if(ob.isLocal){
                    if(fromOB.isPlayer()){
                        DialogData.notifyAttacked((Player)fromOB);
                    }
                    if(CharacterIndex.isHostile(fromOB) && GameState.autoCounterAttack && GameState.localPlayer.actionState == 0){
                        Player.currentTarget  = fromOB;
                        GameState.localPlayer.doAction(Effect.create());
                    }
                }
            }
            
            if(fromOB.isPlayer() && !fromOB.isLocal){
                ((Player)fromOB).setAnimation(4, ((Player)fromOB).attackAnim(state));
            }else if(fromOB.isMonster()){
                fromOB.actionState = 2;  
                fromOB.playAttack(state);
            }
            new StringBuffer().append("attack id").append(fromID).append(" Target=").append(toID).append(" Anim=").append(state).append(" Name=").append(fromOB.name).toString();
        }
    }

    /** Marks the object with the given id as dead. */
    private void readDeath(){
        int id;
        CharacterIndex entity;
        id = readInt();
        if((entity =GameState.findObject(id)) != null){
            entity.die();
            new StringBuffer().append("dead id").append(id).append(" Name=").append(entity.name).toString();
        }
    }

    /** Handles an object respawn: payload = uid, x, y, then a status byte for other objects, or hp/mp values when the object is the local player. */
    private void readReborn(){
        int hp;
        int maxHp;
        int mp;
        int maxMp;
        CharacterIndex obj;
        int id;
        int x;
        int y;
        id = readInt();
        x = readVarShort();
        y = readVarShort();
        if((obj = GameState.findObject(id)) != null){
            obj.posX = x;
            obj.posY = y;
            if(!obj.isLocal){
                obj.status = (byte) readVarByte(); 

                if(obj.isMonster()){
                    obj.setAnimation(0, 0);
                    obj.reset();
                    obj.inAction = false;
                }else if(obj.isPlayer()){
                    ((Player)obj).setMotion(0);
                }
                new StringBuffer().append("reborn id").append(id).append(" Name=").append(obj.name).toString();
                return ;
            }
            GameState.closeDialog();
            GameState.localPlayer.stop();
            hp = readInt();
            maxHp = readInt();
            mp = readVarShort();
            maxMp = readVarShort();
            GameState.localPlayer.setHp(hp);
            GameState.localPlayer.stats[4] = maxHp;
            GameState.localPlayer.setMp(mp);
            GameState.localPlayer.stats[5] = maxMp;
            GameState.localPlayer.setMotion(0);
            GameState.refreshScreen();
            new StringBuffer().append("self reborn  HP=").append(hp).append(" x=").append(x).append(" Y=").append(y).toString();
            Player.refreshAll();
        }
    }

    /** Handles a map-enter notification: sets the local player's position and map id, and sends message 0x0844 with the map id back to the server. */
    private void readEnterMap(){
        Player localPlayer;
        int id;
        int x;
        int y;
        id = readInt();
        x = readVarShort();
        y = readVarShort();
        
        (localPlayer = GameState.localPlayer).stop();
        localPlayer.mapId = id;
        localPlayer.posX = x;
        localPlayer.posY = y;
        
        GameState.currentMapId = id;
        Flags.mapChanged = true;
        Player.refreshAll();
        GameState.onEnterMap();
        writeHeader(4, (short)0x0844);
        writeInt(id);
        flushBuffer();
        new StringBuffer().append("enter map ").append(id).append(" X=").append(x).append(" Y=").append(y).toString();
    }

    /** Loads a new map/area: reads map id, names, a named id list, a value list, flags and optional extra data, and passes them to GameState.loadMap. */
    private void readMapLoad(){
        String name2;
        String name1;
        Item2 extra = null;
        int v6;
        String exprs[];
        int exprIds[];
        
        if(GameState.isDialogActive()){
            GameState.closeDialog();
        }
        byte b1 = readByte();
        GameState.mapExtraId = readInt();
        v6 = readInt();
        name1  = readString();
        name2  = readString();
    
        byte count = readByte();
        if(count < 0){
            count = 0;
        }
        exprs  = new String[count];
        exprIds  = new int[count];
        for(int i = 0; i < count; i++){
            exprs[i] = readString();
            exprIds[i] = this.readShort();
        }
        
        GameState.mapValues = null;
        
        byte containerType = readByte();
        
        if(containerType > 0){
            GameState.mapValues = new int[containerType];
            for(int i = 0; i < containerType; i++){
                GameState.mapValues[i] = readInt();
            }
        }
        
        long flags = readUnsignedInt();
        
        byte mapType = readByte();
        if(mapType > 0){
            ByteReader bArr = new ByteReader(dataBuffer,readPos);
            extra  = Item2.read(bArr);
            readPos  += bArr.bytesRead();
        }
        
        GameState.loadMap(v6,name1,name2,exprs,exprIds,flags,extra,b1);
    }

    /** Opens a script dialog: parses the dialog id, title, type, text, menu options and path, configures the dialog state and switches screen by type. */
    private void readScriptDialog(){
        int i2;
        if(GameState.isDialogActive()){
            GameState.closeDialog();
        }
        i2 = readInt();
        GameState.scriptDialogTitle = readString();
        byte k2 = readByte();
        byte b2 = readByte();
        GameState.dialogOption = readShort();
        GameState.dialogType = k2;
        if(k2 != 3){
            GameState.refreshScreen();
        }
        if(k2 == 2){
            if(b2 == 0){
                b2  = 4;
            }
            GameState.dialogPageSize = b2;
            GameState.scrollOffset = 0;
        }
        
        GameState.dialogText = readString();
        int v2 = readVarByte();
        GameState.setMenuSize(v2 + 1);
        if(v2 != 0){
            for(int i = 0; i < v2; i++){
                String tmpname = readVarString();
                readShort();
                int tmpImg = 0;
                GameState.setMenuItem(tmpname,3009,readInt(),i);
            }

        }
        String backString = GameState.getText(0, 3);
       
        if(GameState.dialogOption != 0){
            backString  = GameState.getText(0, 38);
        }
        GameState.setMenuItem(backString,3009,0,v2);
        int v5;
        if((v5 = readShort()) > 0){
            GameState.dialogPath = new int[v5];
            for(int i = 0; i < v5; i++){
                GameState.dialogPath[i] = readInt();
                
            }
            if(k2 == 100){
                GameState.dialogPath[v5 - 1] = 5;
            }
        }else{
            GameState.dialogPath = null;
        }
        GameState.dialogId = i2;
        GameState.dialogTitle = GameState.scriptDialogTitle;
        switch(k2){
            case 1: 
                GameState.changeState(73); break;
            case 2:
                GameState.changeState(74); break;
            case 3:
                //keep
                break;
            default: 
                GameState.changeMode(1);
        }
        new StringBuffer().append("receive script dialog call back id").append(i2).toString();
    }

    /** Sends message 0x08CA with two ids followed by the current dialog path (count from GameState.dialogPath). */
    public final void sendMapInteract(int mapCfgId, int assignNpcId){
        int count;
        count = 0;
        if(GameState.dialogPath !=null && GameState.dialogPath.length > 0){
            count  = GameState.dialogPath.length;
        }
        writeHeader(14 + (count << 2), (short)0x08CA);
        writeInt(mapCfgId);
        writeInt(assignNpcId);
        writeShort2((short)count);
        for(int i = 0 ; i < count ; i++){
            writeInt(GameState.dialogPath[i]);
        }
        flushBuffer();
    }

    /** Sends message 0x0BBB: three ints, a byte count and the int array. The count is the array length, or 0 if null. */
    public final void sendIntArrayMessage(int type, int result, int value, int[] values){
        int count  = 0;
        if(values != null){
            count  = values.length;
        }
        writeHeader(17 + (count<<2), (short)0x0BBB);
        writeInt(type);
        writeInt(result);
        writeInt(value);
        writeByte((byte)count);
        for(int i = 0 ; i < count ; i++){
            writeInt(values[i]);
        }
        flushBuffer();
    }

    /** Handles a bulletin message: reads type, id, title, text, page size and text lines, then shows the bulletin screen. */
    private void readBulletin(){
        byte count;
        GameState.closeDialog();
        GameState.bulletinType = readVarShort();
        GameState.dialogId = readInt();
        GameState.dialogTitle = readVarString();
        GameState.dialogText = readVarString();
        GameState.bulletinPageSize = readByte();
        if(GameState.bulletinPageSize == 0){
            GameState.bulletinPageSize  = 4;
        }
        count = readByte();
        if(count < 0){
            count = 0;
        }
        GameState.selectedIndex = 0;
        GameState.scrollOffset = 0;
        GameState.menuType = 0;
        GameState.bulletinLines = new String[count];
        for(int i = 0; i < count; i ++){
            GameState.bulletinLines[i] = readVarString();
        }
          
        GameState.changeState(77);
    }

    /** Handles a script menu: reads the menu type and items, fills the menu and appends the back entry. */
    private void readScriptMenu(){
        int v3;
        GameState.closeDialog();
        GameState.menuType = readByte();
        v3 = readVarByte();
        GameState.setMenuSize(v3 + 1);
        GameState.selectedIndex = 0;
        GameState.scrollOffset = 0;
        
        if(v3 != 0){
            for(int i = 0; i < v3; i++){
                GameState.setMenuItem(readString(),3009,readInt(),i);
            }
        }
        GameState.setMenuItem(GameState.getText(0, 3),3009,0,v3);
    }

    /** Reads the next byte from the shared buffer and advances the read cursor. */
    private byte readByte(){
        return (byte)dataBuffer[readPos++];
    }

    /** Reads a 2-byte little-endian short from the shared buffer. */
    private short readShortValue(){
        return readShort();
    }

    /** Reads one byte as an unsigned value (0..255). */
    private int readVarByte(){
        int tmpV = readByte();
        
        if(tmpV < 0){
            tmpV--;
            tmpV = 0 - (tmpV ^ 0xff);
        }
        return tmpV;
    }

    /** Reads a 2-byte little-endian value as unsigned (0..65535). */
    private int readVarShort(){
        int tmpV = readShort();
        
        if(tmpV < 0){
            tmpV--;
            tmpV = 0 - (tmpV ^ 0xffff);
        }
        return tmpV;
    }

    /** Reads a 2-byte little-endian signed short from the shared buffer. */
    private short readShort(){
        short s =(short) ((dataBuffer[readPos] & 0xff) |
                         ((dataBuffer[readPos+1] & 0xff) << 8));
        
        readPos  += 2;
        
        return s;
    }

    /** Reads a 4-byte little-endian signed int from the shared buffer. */
    private int readInt(){
        int i = ((dataBuffer[readPos] & 0xff) |
                ((dataBuffer[readPos + 1] & 0xff) << 8) |
                ((dataBuffer[readPos + 2] & 0xff) << 16) |
                ((dataBuffer[readPos + 3] & 0xff) << 24));
        readPos  += 4;
        return i;
    }

    /** Composes a 64-bit value from two little-endian 32-bit reads (low word first, then high word). */
    private long readLong(){
            
        long hi = 0;
        long lo = 0;
        lo  = readUnsignedInt();
        hi  = readUnsignedInt();

        hi  <<= 32;
        hi  &= 0xFFFFFFFF00000000L;
        lo  &= 0x00000000FFFFFFFFL;
        return hi | lo;
    }

    /** Reads a 4-byte little-endian unsigned int (zero-extended) from the shared buffer. */
    private long readUnsignedInt(){
        long ulong = (
                (dataBuffer[readPos] & 0xffL) |
                ((dataBuffer[readPos + 1] & 0xffL) << 8) |
                ((dataBuffer[readPos + 2] & 0xffL) << 16) |
                ((dataBuffer[readPos + 3] & 0xffL) << 24));
        readPos  += 4;
        return ulong;
    }

    /** Copies len bytes from the shared buffer at readPos into targetBytes and advances the cursor. */
    private void readBytesInto(byte targetBytes[], int offset, int len){
        System.arraycopy(dataBuffer, readPos, targetBytes, 0, len);
        readPos  += len;
    }
   
    /** Skips a single byte (n unused). */
    private void skipByte(int n){
        readPos++;
    }

    /** Returns the number of bytes left in the current inbound message after the read cursor. */
    private int remainingBytes(){
        return dataBuffer.length - readPos;
    }

    /** Reads a UTF-8 string prefixed by a 4-byte little-endian length, with a 4096-byte max sanity cap. */
    private String readString(){
        int len = readInt();
        if(len < 1 || len >= 4096 || len > remainingBytes()){
            return "";
        }
        byte[] s = new byte[len];
        System.arraycopy(dataBuffer, readPos, s, 0, len);
        readPos  += len;
        return StringCodec.decode(s,"UTF-8");
    }

    /** Reads a UTF-8 string prefixed by a 1-byte unsigned length, with a 4096-byte max sanity cap. */
    private String readVarString(){
        int len = readVarByte();
        if(len < 1 || len >= 4096 || len > remainingBytes()){
            return "";
        }
        byte[] s = new byte[len];
        System.arraycopy(dataBuffer, readPos, s, 0, len);
        readPos  += len;
        return StringCodec.decode(s,"UTF-8");
    }

    /** Reads a UTF-8 string prefixed by a 2-byte unsigned length, bounded by the bytes left in the message. */
    private String readVarShortString(){
        int len = readVarShort();
        if(len < 1 || len > remainingBytes()){
            return "";
        }
        byte[] s = new byte[len];
        System.arraycopy(dataBuffer, readPos, s, 0, len);
        readPos  += len;
        return StringCodec.decode(s,"UTF-8");
    }
    
    /** Reads len fixed bytes from the buffer as a UTF-8 string (offset is the start in the temporary array). */
    private String readStringFixed(int offset, int len){
        if(len <= 0 || len > remainingBytes()){
            return "";
        }
        byte[] s = new byte[len];
        System.arraycopy(dataBuffer, readPos, s, offset, len);
        readPos  += len;
        return StringCodec.decode(s, "UTF-8");
    }
    
    /** Reads a 33-byte fixed-length field and returns it trimmed to its NUL-terminated string length. */
    private String readFixed33String(int offset, int len){
        int trimLen = 0;
        int tempPos = readPos;
        for(int i = 0; i < 33 && readPos + i < dataBuffer.length && dataBuffer[readPos + i] != 0; i++, trimLen++){
            ;
        }
        String s= readStringFixed(0,trimLen);
        readPos = tempPos+33;
        return s;
    }

    /** Appends a byte at the write cursor. */
    final void writeByte(byte value){
        buffer[writePos++] = value;
    }

    /** Appends a short value as 2 little-endian bytes at the write cursor. */
    private void writeShort2(short value){
        buffer[writePos++] = (byte)value;
        buffer[writePos++] = (byte)(value >> 8);
    }

    /** Appends the low 16 bits of value as 2 little-endian bytes at the write cursor. */
    final void writeShortValue(int value){
        buffer[writePos++] = (byte)value;
        buffer[writePos++] = (byte)(value >> 8);
    }

}
