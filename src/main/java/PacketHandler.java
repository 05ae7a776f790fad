import java.util.Hashtable;
import java.util.Vector;

/**
 * Decodes inbound packet payloads from the current buffered message and maps
 * them into gameplay state, and serialises outbound messages into the single
 * shared byte buffer.
 *
 * Reads incoming frames from the connection and sends each one to its handler by command id. It
 * also builds outgoing frames in the buffer.
 *
 * Every reader consumes fields in a fixed order, so skipping or reordering a
 * read shifts every field after it.
 */
public final class PacketHandler {
    public static int pendingRequestExtra = 0;
    public static int pendingRequesterId = 0;
    public long startTime = GameState.currentTime();
    public Connection connection;
    private byte[] buffer;
    private short writePos = 0;//Position in the write buffer
    // Read cursor over the current inbound message's bytes.
    /**
     * Holds the frame being parsed. It is null between frames and cleared after each successful
     * parse.
     */
    private byte[] dataBuffer = null;
    private int readPos = 0;
    // Type of the message being decoded.
    private short command = 0;
    /**
     * Read limit for the current frame, taken from the frame's length header.
     */
    private int bufferMark = 0;
    private int stringLength = 0;
    private byte resultCode;
    public static boolean attackActive = false;
    // Bit offset consumed by the static readBits helper.
    private static int bitPosition = 0;
    private static int lastCellIndex;
    // Objects that recently left the view, kept so they can be reused when they come back.
    public static Vector pendingQueue = new Vector<>();

    private boolean persistent;

    /** Resets the bit offset before a new bit-packed read sequence. */
    public static void resetBitPos(){
        bitPosition = 0;
    }

    /** Reads 'width' bits of value at the current bit offset, then advances the offset by 'width'. */
    public static int readBits(long value, int width){
        int result;
        int offset = bitPosition;
        int end  = width;
        
        if( offset<0 || end<1){
            result  =  0;
        }else{
            result  =  (int)((value >> offset) & ((1 << end) - 1));
        }
        bitPosition  +=  width;
     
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
        }else{
            writeHeader(8, (short)0x0867);
            writeInt(objectId);
            flushBuffer();
        }
    }

    /** Handles a "leave view" message: payload = uid; removes the object (never the local player) from active lists and pushes it to the recent queue. */
    private void leaveView(){
        CharacterIndex leaveActor;
        int leaveId = readInt();
        if(GameState.player==null || leaveId == GameState.player.id){
            return;
        }
        if((leaveActor = CharacterIndex.findById(leaveId)) ==null){
            return;
        }
                
        if(leaveActor == Player.target){
            Player.target  = null;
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
        if(GameState.player!=null && playerId == GameState.player.id){
            player2 = GameState.player;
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
    }

    /** Handles a player attribute/position update: applies fresh stats, position, title and name to an existing or recently seen player. */
    private void readMapUpdate(){
        boolean bNew;
        CharacterIndex ob;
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
        CharacterIndex ob;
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
            
        }
    }

    /** Handles an object tag update: payload = uid, then a length-prefixed text and two ints applied to the object's player, if both exist. */
    private void readObjectTag(){
        Actor2 obj;
        int uid = readInt();
        if((obj = CharacterIndex.findActor2(uid)) == null || obj.player==null) {
            return;
        }
        int extra = readByte();
        
        obj.player.tagText = readStringFixed(0,extra);
        obj.player.tagId = readInt();
        obj.player.tagValue = readInt();
    }

    /** Requests the full data of an unknown object from the server. */
    private void requestObjectFull(int objectId){
        writeHeader(8, (short)0x0866);
        writeInt(objectId);
        flushBuffer();
    }

    /** Handles an attack event: payload = attackerID, targetID, animation, and (x,y) when the frame is 18 bytes long; turns the attacker, plays the attack and reacts when the local player is the target. */
    private void readAttack(){
        int toID;
        CharacterIndex fromOB;
        int x ;
        int y;
        int anim;
        int fromID = readInt();
        toID = readInt();
        anim = readVarShort();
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
                    if(CharacterIndex.isHostile(fromOB) && GameState.autoCounterAttack && GameState.player.actionState == 0){
                        Player.target  = fromOB;
                        GameState.player.doAction(Effect.create());
                    }
                }
            }
            
            if(fromOB.isPlayer() && !fromOB.isLocal){
                ((Player)fromOB).setAnimation(4, ((Player)fromOB).attackAnim(anim));
            }else if(fromOB.isMonster()){
                fromOB.actionState = 2;  
                fromOB.playAttack(anim);
            }
        }
    }

    /** Marks the object with the given id as dead. */
    private void readDeath(){
        int id;
        CharacterIndex entity;
        id = readInt();
        if((entity =GameState.findObject(id)) != null){
            entity.die();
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
                return ;
            }
            GameState.closeDialog();
            GameState.player.stop();
            hp = readInt();
            maxHp = readInt();
            mp = readVarShort();
            maxMp = readVarShort();
            GameState.player.setHp(hp);
            GameState.player.stats[4] = maxHp;
            GameState.player.setMp(mp);
            GameState.player.stats[5] = maxMp;
            GameState.player.setMotion(0);
            GameState.refreshScreen();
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
        
        (localPlayer = GameState.player).stop();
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
        return dataBuffer[readPos++];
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

    /** Copies len bytes from the shared buffer at readPos into targetBytes at offset and advances the cursor. */
    private void readBytesInto(byte targetBytes[], int offset, int len){
        System.arraycopy(dataBuffer, readPos, targetBytes, offset, len);
        readPos  += len;
    }
   
    /** Skips n bytes. */
    private void skipBytes(int n){
        readPos += n;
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
    private void writeHeader(int prefix, short commandId) {
        this.writePos = 0;
        this.writeShort2((short) prefix);
        this.writeShort2(commandId);
    }

    /**
     * Starts an outgoing frame with prefix 0.
     */
    private void writeHeader(short commandId) {
        this.writeHeader(0, commandId);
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
                            if ((delay = (int) GameState.currentTime() - sentTime) < 0) {
                                delay = 0;
                            }

                            GameState.latency = delay;
                            break dispatch;
                        }
                        case -17: {
                            int code = this.readInt();
                            GameState.resetSession();
                            GameState.addMessage(new StringBuffer().append(GameState.getText(1007)).append(code).toString());
                            break dispatch;
                        }
                        // Empty body. The plain break lets it fall through to the shared timestamp
                        // read.
                        case -1:
                            break;
                        case 1:
                            this.resultCode = this.readByte();
                            if (1 == this.resultCode) {
                                // A success code only applies the stored login arguments when they
                                // are present. Index 2, not 1, supplies the password.
                                if (MessageBox.loginArgs != null) {
                                    Constants.loginUser = MessageBox.loginArgs[0];
                                    Constants.loginPass = MessageBox.loginArgs[2];
                                    ScreenManager.switchTo(true, 1);
                                    GameState.showAlert(GameState.getText(0, 6), 2);
                                    Constants.commit();
                                }
                            } else if (3 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1076));
                            } else if (9 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1077));
                            } else if (11 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1078));
                            } else if (12 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1079));
                            } else if (13 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1080));
                            } else if (14 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1081));
                            } else {
                                GameState.addMessage(GameState.getText(1082));
                            }

                            GameState.clearDialog();
                            break dispatch;
                        case 3:
                            Constants.updating = true;
                            GameState.clearDialog();
                            break dispatch;
                        case 257:
                            this.resultCode = this.readByte();
                            Constants.setMode(2);
                            if (2 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1068));
                            } else if (1 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1069));
                            } else if (6 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1070));
                            } else {
                                GameState.addMessage(GameState.getText(1071));
                            }

                            GameState.clearDialog();
                            break dispatch;
                        case 258:
                            this.handleErrorCode();
                            if (Constants.fullscreen) {
                                ScreenManager.switchTo(true, 1);
                            }
                            break dispatch;
                        case 260:
                            this.resultCode = this.readByte();
                            if (2 == this.resultCode) {
                                GameState.addMessage(GameState.getText(1072));
                            } else if (1 == this.resultCode) {
                                // Unlike command 1, this branch does not check loginArgs for null
                                // before indexing it.
                                Constants.loginUser = MessageBox.loginArgs[0];
                                Constants.loginPass = MessageBox.loginArgs[2];
                                ScreenManager.switchTo(true, 1);
                                GameState.showAlert(GameState.getText(1073), 3);
                            } else {
                                GameState.addMessage(GameState.getText(1074));
                            }

                            GameState.clearDialog();
                            break dispatch;
                        case 261:
                            GameState.serverFlag = this.readVarShort();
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
                                byte camp = this.readByte();
                                // Reads the name from a fixed 33-byte field. The byte after gender
                                // is padding, which is why it is skipped.
                                String roleName = this.readFixed33String(0, 33);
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
                                    (self = new Player()).gender = gender;
                                    self.isLocal = true;
                                    self.init(roleName, roleId, (byte) roleType, (byte) style);
                                    self.setIdentity(roleName, roleId, 0);
                                    this.applyAttributes(self, true);
                                    self.style = (byte) style;
                                    self.level = (byte) level;
                                    self.quality = (byte) quality;
                                    self.camp = camp;
                                    GameState.player = self;
                                    CharacterIndex.allObjects.addElement(GameState.player);
                                }
                            } else {
                                reconnectResult = this.readByte();
                            }

                            // Only result 3 keeps the session. Any other code resets it.
                            if (reconnectResult == 3) {
                                GameState.clearDialog();
                                ItemBox.refreshAll();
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
                                // With no active slot, the dialog opens and all four slot locks
                                // are released. The loop bound 4 matches the size of slotLocks.
                                if (GameState.activeSlot == -1) {
                                    GameState.dialogOpen = true;

                                    for (int slot = 0; slot < 4; ++slot) {
                                        GameState.slotLocks[slot] = false;
                                    }

                                    GameState.lockAll = false;
                                }

                                break dispatch;
                            }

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
                                    GameState.packets.sendHeartbeat();
                                    break dispatch;
                                }
                                GameState.resetLogin();
                                ClientState.setState(4);
                            } else if (this.resultCode == 8) {
                                GameState.addMessage(GameState.getText(309));
                                // Every failure code drops the global packet handler. Sends made
                                // after this point need a new one.
                                GameState.packets = null;
                            } else if (this.resultCode == 10) {
                                GameState.addMessage(GameState.getText(1049));
                                GameState.packets = null;
                            } else if (this.resultCode == 19) {
                                GameState.addMessage(GameState.getText(1050));
                                GameState.packets = null;
                            } else {
                                GameState.showAlert(GameState.getText(303), 6);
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
                            this.handleLineRefresh();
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
                            this.handleCharacterResult();
                            break dispatch;
                        case 519:
                            this.handleCharacterList();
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
                            this.handleMapChange();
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
                                    this.readBytesInto(GameState.mapBlob, 0, length);
                                    break;
                                }
                                case 2: {
                                    int length = this.readVarShort();
                                    byte[] header = new byte[length];
                                    this.readBytesInto(header, 0, length);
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
                                    this.readBytesInto(GameState.mapExtra, 0, length);
                                    break;
                                }
                                case 4: {
                                    int length = this.readVarShort();
                                    GameState.mapTiles = new byte[length];
                                    this.readBytesInto(GameState.mapTiles, 0, length);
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
                                } else if (!target.isLocal && target.isPlayer()) {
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
                                    new StringBuffer().append(target.name).append(GameState.getText(1028)).append(posX).append(" ").append(posY).toString();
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
                            this.readZoneInfo();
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
                            ItemBox.refreshAll();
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
                            this.removeContact();
                            break dispatch;
                        case 634:
                            this.handleSelections();
                            break dispatch;
                        case 640: {
                            int flag = this.readInt();
                            if (GameState.player != null) {
                                Player.selfFlag = flag;
                                if (Player.isSelfDead()) {
                                    GameState.addMessage(GameState.getText(1044));
                                } else if (Player.isAlive()) {
                                    GameState.addMessage(GameState.getText(1045));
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
                            this.handleTradeMoney();
                            break dispatch;
                        case 801:
                            this.updateStatus();
                            break dispatch;
                        case 803:
                            this.readPlayerData();
                            break dispatch;
                        case 804:
                            this.handleConfirmRequest();
                            break dispatch;
                        case 805: {
                            int leaderId;
                            // The leader id is stored before any lookup, so members added later by
                            // 807 can still be matched against it.
                            Player.teamLeaderId = leaderId = this.readInt();
                            Player leader;
                            if ((leader = CharacterIndex.findPlayer(leaderId)) != null) {
                                leader.teamRole = 2;
                            }

                            Player member;
                            if ((member = CharacterIndex.findIn(GameState.teamMembers, leaderId)) != null) {
                                member.teamRole = 2;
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
                                    GameState.showNotice(GameState.getText(1016), true);
                                    break;
                                case 2:
                                    GameState.showNotice(GameState.getText(882), true);
                                    break;
                                case 3:
                                    GameState.showNotice(GameState.getText(1017), true);
                                    break;
                                case 4:
                                    GameState.showNotice(GameState.getText(1018), true);
                                    break;
                                case 5:
                                    GameState.showNotice(GameState.getText(1019), true);
                                    break;
                                case 6:
                                    GameState.showNotice(GameState.getText(1020), true);
                                    break;
                                case 7:
                                    GameState.showTimedAlert(GameState.getText(1021), 0, 1500);
                                    GameState.stopMoving();
                                    GameState.closePanels();
                                    break;
                                case 8:
                                    GameState.showPopup(new StringBuffer().append(GameState.getText(879)).append(GameState.getLabel(264)).toString());
                                    break;
                                case 9:
                                    GameState.showPopup(GameState.getText(1022));
                                    break;
                                case 10:
                                    GameState.showPopup(GameState.getText(881));
                                    break;
                                case 11:
                                    GameState.showPopup(GameState.getText(1023));
                                    break;
                                case 12:
                                    GameState.showPopup(GameState.getText(1024));
                                    break;
                                case 13:
                                    GameState.addMessage(GameState.getText(1025));
                                    break;
                                default:
                                    break;
                            }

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
                            GameState.showNotice(new StringBuffer().append(memberName.trim()).append(GameState.getText(0, 151)).toString(), true);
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
                            break dispatch;
                        }
                        case 812:
                            this.readInt();
                            this.readByte();
                            break dispatch;
                        case 814:
                            this.showMessage();
                            break dispatch;
                        case 1073:
                            this.handleBoxMessage();
                            break dispatch;
                        case 1075:
                            this.handleBoxQuestion();
                            break dispatch;
                        case 1079:
                            this.handleTradeWindow();
                            break dispatch;
                        case 1081:
                            this.handleTradeResult();
                            break dispatch;
                        case 1082:
                            this.handleTradeStatus();
                            break dispatch;
                        case 1083:
                            this.handleStorageOpen();
                            break dispatch;
                        case 1084:
                            this.handleStoragePut();
                            break dispatch;
                        case 1085:
                            this.handleStorageTake();
                            break dispatch;
                        case 1089:
                            this.handleStorageLock();
                            break dispatch;
                        case 1093:
                            this.handleNotice();
                            break dispatch;
                        case 1096:
                            this.handleStorageList();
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
                            this.readScriptDialog();
                            break dispatch;
                        case 2252:
                            this.readBulletin();
                            break dispatch;
                        case 2254:
                            this.readScriptMenu();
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
                                int amount = this.readVarByte();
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

                            ItemBox.refreshAll();
                            ItemBox.batchUpdate = false;
                            GameState.showNotice(GameState.getText(1006), true);
                            break dispatch;
                        }
                        case 2351: {
                            byte count = this.readByte();
                            ItemBox box = ItemBox.getBox((byte) 2, false, 0);
                            ItemBox sorted = new ItemBox(0, box.slots, 7);
                            for (int i = 0; i < count; i++) {
                                byte slot = this.readByte();
                                int amount = this.readVarByte();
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

                            ItemBox.refreshAll();
                            ItemBox.batchUpdate = false;
                            GameState.showNotice(GameState.getText(1005), true);
                            break dispatch;
                        }
                        case 2401: {
                            String message = "";
                            switch (this.readByte()) {
                                case 0:
                                    message = GameState.getText(1001);
                                    Board.reset();
                                    ChatLog.clear();
                                    GameState.clearAll();
                                    break;
                                case 1:
                                    message = GameState.getText(1002);
                                    break;
                                case 2:
                                    message = GameState.getText(1003);
                                    break;
                                case 3:
                                    message = GameState.getText(1004);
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
                            packets.flushBuffer();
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
                                    GameState.addMessage(GameState.getText(998));
                                    break;
                                }
                                case 2:
                                    GameState.addMessage(GameState.getText(999));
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
                            GameState.addMessage(GameState.getText(997));
                            GameState.clearDialog();
                            break dispatch;
                        case 2411:
                            Board.entries.removeAllElements();
                            GameState.addMessage(GameState.getText(996));
                            GameState.clearDialog();
                            break dispatch;
                        case 2501: {
                            Item2 item;
                            // Parses the item in place. A null owner means the detail is missing,
                            // so it is requested once and the owner is set to "" to stop a second
                            // request.
                            ItemBox.selectedItem = item = Item2.parse(new ByteReader(this.dataBuffer, this.readPos));
                            if (item.owner == null) {
                                ItemBox.selectedId = item.itemId;
                                item.owner = "";
                                GameState.packets.sendIndexRequest(item.itemId);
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

                                ListDialog.labels[menuCount] = GameState.getText(718);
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
                                ListRow row = ListDialog.findRow(this.readInt());
                                // The row must have at least columnCount cells. The cells are read
                                // even for an unknown row, so the subtitle byte follows them.
                                for (int col = 0; col < ListDialog.columnCount; col++) {
                                    String cell = this.readVarString();
                                    if (row != null) {
                                        row.cells[col] = cell;
                                    }
                                }

                                if (this.readByte() == 1) {
                                    ListDialog.subtitle = this.readVarString();
                                }
                            }
                            break dispatch;
                        case 2509:
                            this.readTimedNotice();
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
                                GameState.packets.sendIndexRequest(item.itemId);
                            }

                            GameState.clearDialog();
                            // Unlike 2501, the box opens before the detail request is sent.
                            Account.state = 4;
                            break dispatch;
                        }
                        case 2904:
                            this.readObjectList();
                            break dispatch;
                        case 3002:
                            this.readMapLoad();
                            break dispatch;
                        case 3004:
                            this.readEventInfo();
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
                    if ((delay = (now = (int) GameState.currentTime()) - sentTime) < 0) {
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
                ex.printStackTrace();
                this.readPos = 0;
                // Returning true here ends the receive loop even when more frames are waiting in
                // the connection.
                return true;
            }
        }

        return false;
    }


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
        updatePlayerLevel();
        break;
      case 641:
        GameState.showMessage(GameState.getText(901), true);
        GameState.state = 3;
        break;
      case 642:
        handleObjectVisibility();
        break;
      case 647:
        // Java evaluates arguments left to right, so the int is read before the byte, matching
        // their order in the body.
        handleTimerUpdate(readInt(), readByte());
        break;
      case 648:
        readChoiceValues();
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
        GameState.player.refreshState(true);
        break;
      case 652:
        readRecordEntries();
        break;
      case 654:
        readSpectateFlag();
        break;
      case 655:
        readLobbyFlag();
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
          GameState.showMessage(new StringBuffer().append(name).append(GameState.getText(0, 89)).toString(), true);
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
        GameState.player.groupId = groupId;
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
            if (player.id == GameState.player.id) {
              GameState.player.race = race;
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
          // Otherwise the id is stored in pendingRequesterId only if showConfirm returns true, and the
          // prompt times out after 30000 ms.
          sendHeroSelect(heroId);
          break;
        }
        if (GameState.showConfirm(6, GameState.getLabel(162), StringCodec.format(GameState.getText(979), heroName), 2,
            30000L)) {
          pendingRequesterId = heroId;
        }
        break;
      }
      case 853:
        GameState.player.groupId = 0;
        GameState.player.race = 0;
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
        GameState.showMessage(new StringBuffer().append(GameState.getText(879)).append(GameState.getLabel(264))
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
          GameState.showMessage(StringCodec.format(GameState.getText(886), GameState.mapName), true);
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
        handleStorageBoxes();
        break;
      case 954: {
        byte boxIndex = readByte();
        ItemBox box = ItemBox.get(boxIndex, false, 0);
        int itemId = readVarShort();
        byte slot = readByte();
        Item2 item;
        if ((item = box.getItem(slot)) == null) {
          StringCodec.log(new StringBuffer().append("UpdateOneItem Null ").append(itemId).toString());
        } else if (itemId == item.itemId) {
          // Item2.read works through its own ByteReader and readPos is not moved past what it
          // reads. This is harmless only because nothing else is read from this packet afterwards.
          ByteReader reader = new ByteReader(dataBuffer, readPos);
          Item2.read(reader, item);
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
        String newName = readVarString();
        GameState.setItemName(itemId, newName);
        // The open item view is renamed and redrawn only when both the selected item and the
        // selected id match the renamed id.
        if (ItemBox.selectedItem != null && ItemBox.selectedItem.itemId == itemId && ItemBox.selectedId == itemId) {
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
        handleBoxUpdate();
        break;
      case 977:
        handleItemAttributes();
        break;
      case 980:
        handleEquipSwap();
        break;
      case 981:
        handleTradeMoney();
        break;
      case 982:
        handleStoredMoney();
        break;
      case 983:
        handleItemExtendAttributes();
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
        readGroupMembers();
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
        readOptionList();
        break;
      case 1202:
        readNameTable();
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
          if (unit != GameState.player) {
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
        if (GameState.player != null) {
          if ((event = GameState.player.findEvent(eventId)) != null) {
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
        switch (order) {
          case 6:
            if (pl2 != null) {
              if (pl2 == GameState.player) {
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
                        sendPkRefuse(pl, pl2);
                      } else {
                        Player.setPkPair(pl, pl2);
                        GameState.showConfirm(3, GameState.getLabel(162),
                                     new StringBuffer().append("^b")
                                     .append(pl.name).append("^b")
                                     .append(GameState.getLabel(263)).toString(),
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
              if (pl == GameState.player) {
                if (pl2 != null) {
                  StringBuffer sbDraw2 = new StringBuffer();
                  sbDraw2.append(pl2.name);
                  sbDraw2.append(GameState.getLabel(264));
                  GameState.showMessage(sbDraw2.toString(), true);
                }
              }
            }
            break;
          case 8:
            if (pl != null) {
              if (pl == GameState.player) {
                if (pl2 != null) {
                  StringBuffer sbDraw4 = new StringBuffer();
                  sbDraw4.append(pl2.name);
                  sbDraw4.append(GameState.getLabel(265));
                  GameState.showMessage(sbDraw4.toString(), true);
                }
              }
            }
            break;
          case 11:
            if (pl != null) {
              if (pl == GameState.player) {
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
              if (pl2 == GameState.player) {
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
              GameState.player.setPkMode(pkStatusFromServer);
            }
            break;
          case 9:
            int pkGainedExp = readVarShort();
            int pkGainedMoney = readVarShort();
            int pkExtraInfo = readInt();

            GameState.player.showPkResult(pl, pl2, attackID, targetID, pkGainedExp, pkGainedMoney, pkExtraInfo);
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
        for (int index = 0; index < GameState.effects.size(); index++) {
          Unit entity = (Unit) GameState.effects.elementAt(index);
          if (entity != null && entity.kind == 4 &&
              ((UnitEntry) entity).slot == slot) {
            UnitEntry entry = (UnitEntry) entity;
            entry.visible = flag;
            if (entry.visible) {
              if (mode == 1) {
                AsciiStream.spawn(0, entry.iconId, entry.posX, entry.posY);
                GameState.showMapMessage(GameState.getText(890), GameState.currentMap,
                       GameState.player.teamId,
                           (short) entry.posX,
                           (short) entry.posY,
                       0);
              } else {
                GameState.showMapMessage(GameState.getText(891), GameState.currentMap,
                       GameState.player.teamId,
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
        readSlotList();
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
        if (GameState.player.equippedSlot != null) {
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
          readVarString();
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
        handleTeamInfo();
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
        handleSelections();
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
        readCharacter(true);
        break;
      case 2114:
        readObjectTag();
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
        }
        break;
      }
      case 2705: {
        ByteReader reader = new ByteReader(dataBuffer, readPos);
        CharacterIndex.loadFrom(reader);
        break;
      }
      case 2707:
        readEffectTimes();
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
        readAccountOptions();
        break;
      case 3050:
        readPing();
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
        handleAccountResult();
        break;
      case 3200:
        handleStringTable();
        break;
      case 3201:
        handleUiStyle();
        break;
      case 3301:
        handleActivateResult();
        break;
      case 4101:
        handleLogin();
        break;
      case 4300:
        GameState.messageQueue.addElement(readString());
        break;
      case 10000: {
        byte proxyResult;
        // On proxy acceptance a reply is written into buffer from offset 4: marker 2 with the
        // session id as four big-endian bytes when persistent is set, or otherwise marker 1 with four
        // zero bytes. That makes writePos 9.
        if ((proxyResult = readByte()) == 1) {
          ClientState.proxyEnabled = true;
          writePos = (short) 4;
          if (persistent) {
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
			pendingRequesterId = requesterId;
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
			pendingRequesterId = requesterId;
			pendingRequestExtra = extraValue;
		}
	}

		private void updatePlayerLevel()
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

	private void readOptionList()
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

	private void readChoiceValues()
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
		else if (item.itemId != itemId)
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
						item.count = quantity;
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
		GameState.closeWaitDialog();

		if ((rank < 10000))
		{
			GameState.player.rank = rank;
			writeHeader(16, (short) 1119);
			writeInt(GameState.player.id);
			writeInt(targetId);
			writeInt(extraValue);
			flushBuffer();
			GameState.showWaiting();
		}
		else
		{
			GameState.showAlert(GameState.getText(936), true);
		}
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
		else if (2 == resultCode)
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
				} 
				
				if ((flags & 2) != 0)
				{
					int maxHp = readInt();
					player.stats[4] = maxHp;
				}
				
				if ((flags & 4) != 0)
				{
					int mp = readVarShort();
					
					if ((flags & 0x40) != 0)
					{
						player.showMpDelta(readShort());
					}
					
					GameState.player.setMp(mp);						
				} 
				
				if ((flags & 8) != 0)
				{
					int maxMp = readVarShort();
					player.stats[5] = maxMp;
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
				}
						
				else if ((flags & 4) != 0 || (flags & 8) != 0)
				{
					character.mpPercent = (byte)readVarByte();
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
			player.id = playerId;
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
			GameState.viewedEquipment.clearItems();
		
		byte itemCount = readByte();
		
		for (int index = 0; index < (int)itemCount; ++index)
		{
			
			ByteReader reader = new ByteReader(this.dataBuffer, this.readPos);
			
			Item2 item = Item2.read(reader);
			this.readPos += reader.bytesRead();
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
		GameState.openBox     = GameState.viewedEquipment;
		GameState.openBox.setCursor(0, 0, 0, 0);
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
					item.count = 1;
					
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
		GameState.listingBox = new ItemBox(2, itemCount, 0);
		
		for (int index = 0; index < itemCount; index++)
		{
			ByteReader reader = new ByteReader(this.dataBuffer, this.readPos);
	
			Item2 item = Item2.read(reader);
			this.readPos += reader.bytesRead();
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
		
		writeTriple(requestType, requesterId, 3);
	}
	
	private void handleItemAdd()
	{
		byte boxType = readByte();		
		ByteReader reader = new ByteReader(this.dataBuffer, this.readPos);
		
		Item2 item = Item2.read(reader);
		this.readPos += reader.bytesRead();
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
			this.readPos += reader.bytesRead();
			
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


	private void handleStorageBoxes()
	{
		byte mode;
		if ((mode = readByte()) == 0)
		{
			byte flags = readByte();
			boolean clearNpc = flags >> 4 == 1;
			if (clearNpc) { GameState.dialogNpc = null; }
			boolean active = (flags & 0xf) == 1;
			ItemBox.active = active;

			int storageId = readVarShort();
			byte boxType = readByte();
			ItemBox.capacity = readVarShort();

			String title = readVarString();
			String subtitle = readVarString();


			ItemBox.boxes.removeAllElements();
			{
				byte count = readByte();
				ItemBox.boxCount = count;
				ItemBox.boxNames = new String[count];
				int indices[] = ItemBox.boxIndices = new int[count];
				for (int i = 0; i < count; i++)
				{
					String name = readVarString();
					ItemBox.boxNames[i] = name;
					ItemBox.boxes.addElement(null);
					indices[i] = i;
				}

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
				ItemBox.currentName = readVarString();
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
						equip.note = readVarString();
						if (itemId != -1) { equip.itemId = itemId; }
						equip.slot = (byte)i;
						itembox.addItem(equip, equip.slot);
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
	private void readGroupMembers()
	{
		Player.clearMembers();
		int teamId = Item.id;
		int count = readByte();
		for (int i = 0; i < count; i++)
		{
			int memberId = readInt(),
			packed;
			String name = readVarString();
			byte role = readByte();
			int profession = (packed = readVarByte()) & 0x7f;
			int statusFlag = packed >> 7;

			byte rank = readByte();
			byte badge = readByte();
			int points = readInt();
			Player player;
			if ((player = CharacterIndex.findById(GameState.players, memberId)) == null)
			{
				player = new Player();
				GameState.players.addElement(player);
			}


			player.init(name, memberId, (byte)profession, (byte)0);
			player.statusFlag = (byte)statusFlag;
			player.rank = rank;
			player.badge = badge;
			player.role = role;
			player.points = points;

			if (player.id == GameState.player.id)
				GameState.player.role = role;

			Player.updateMember(memberId, teamId, role);
		}

		CharacterIndex leader;
		if ((leader = CharacterIndex.findById(GameState.players, Item.leaderId)) != null)
		{
			Item.leaderName = leader.name;
		}
	}
	private void readEffectTimes()
	{
		byte count = readByte();
		for (int i = 0; i < count; i++)
		{
			int effectId = readVarShort();
			int remaining = readVarByte();

			Effect eff;
			if ((eff = Effect.find(effectId)) != null){
				eff.remaining = remaining;
			}
		}
	}
	public final void sendEventChoice(int choice)
	{
		writeHeader(0, (short)3005);
		writeInt(GameState.eventId);
		writeShort2(GameState.eventPage);
		writeInt(GameState.eventStep);
		writeInt(choice);
		flushBuffer();
	}
	private void readEventInfo()
	{
		GameState.eventId = readInt();
		GameState.eventTitle = readVarString();
		GameState.eventDescription = readVarString();
		GameState.eventPage = readShort();
		GameState.eventPageCount = readShort();
		GameState.eventType = readByte();
		GameState.eventNote = readVarString();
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
			if (optionId >= 423) { GameState.eventOptionLabels[i] = new StringBuffer().append(i + 1).append(".").append(readVarString()).toString(); }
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
			GameState.showNotice(new StringBuffer().append(GameState.getText(1008)).append(name).toString(), true);
		}
		else if (type == 5){
			GameState.showNotice(new StringBuffer().append(name).append(GameState.getText(1009)).toString(), true);
		}
		else if (type == 6){
			GameState.showNotice(GameState.getText(1010), true);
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
		if (GameState.player.isBusy())
			GameState.requests.respond(requestId, (byte)3);
		else if (DialogData.settings[8] == 0)
			GameState.requests.respond(requestId, (byte)1);
		else if (DialogData.settings[8] == 1)
		{
			GameState.showTip(GameState.getText(1011));
			GameState.requests.respond(requestId, (byte)0);
		}
		else if (DialogData.settings[8] == 2)
			if (GameState.isReady())
				sendHeroSelect(requestId);
			else
				GameState.showConfirm(2, GameState.getLabel(162), (new StringBuffer().append("^b").append(name)).append("^b").append(GameState.getLabel(152)).toString(), 2, 30000L);
		
	}
	private void removeContact()
	{
		int playerId;
		if ((playerId = readInt()) == GameState.player.id)
		{
			Player.resetContacts();
			GameState.showNotice((new StringBuffer().append(GameState.getText(1013)).append(GameState.getText(0, 156))).toString(), true);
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
			readCharacter(false);
	}
	private void showPropertyChanges()
	{
		Player mainplayer = GameState.player;
		Item2.statusText = "";
		int changed = 0;
		int count = readVarByte();
		for (int i = 0; i < count; i++)
		{
			int index = readVarByte();
			int value; if(index == 4){
					value = readInt();
			  }else value = readVarShort();
			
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
							label = new StringBuffer().append(ItemNames.statNames[index]).append(GameState.getText(1030)).toString();
							amount = "" + Math.abs(delta)/100 + "." + (Math.abs(delta)%100 + 100 + "").substring(1) + "%";
					}
					else if(index == 13){
							label = new StringBuffer().append(ItemNames.statNames[index]).append(GameState.getText(1029)).toString();
							amount = "" + Math.abs(delta)/100 + "." + (Math.abs(delta)%100 + 100 + "").substring(1) + "%";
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
		ItemBox.refreshAll();
		if(changed > 0){
			if(GameState.isScreen(47))
				ItemBox.update(true, null, null, true); 
		}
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
	private void readZoneInfo()
	{
		MapZone mapzone = PlayerSession.currentZone;
		byte infoType = mapzone.infoType = readByte();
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
			mapzone.serviceId = readVarShort();

			int length = readVarShort();
			if(mapzone.typeIndex < 5 && mapzone.typeIndex >= 0)
				mapzone.title = StringCodec.removeAll(StringCodec.replace(readStringFixed(0, length), GameState.getText(783), ItemNames.typeNames[mapzone.typeIndex]), "$");
			else
				mapzone.title = StringCodec.removeAll(readStringFixed(0, length), "$");
			
			mapzone.minLevel = readVarShort();
			mapzone.maxLevel = readVarShort();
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
				int itemId = readVarShort();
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
			mapzone.serviceId = readVarShort();

			int length = readVarShort();
			if(mapzone.typeIndex < ItemNames.typeNames.length && mapzone.typeIndex >= 0)
				mapzone.title = StringCodec.replace(readStringFixed(0, length), GameState.getText(783), ItemNames.typeNames[mapzone.typeIndex]);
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
				
				GameState.dialogCaption = GameState.getText(1033);
				GameState.openDialog(1);
			}
			byte dialogType = readByte();

			String inputLabel = GameState.getText(1034);
			if (dialogType == 20)
				inputLabel = readVarString();

			String text = readStringFixed(0, readVarShort());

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
				actions[i] = readVarShortString();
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
				GameState.setMenuItem(GameState.getText(1035), 3005, 0, total);
			}
			else if (dialogType == 5)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(0, 250), 3004, 0, total);
			}
			else if(dialogType == 8)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(1036), 3000, 0, total);
			}
			else if(dialogType == 9)
			{
				GameState.initMenu(total + 4);
				GameState.setMenuItem(GameState.getText(0, 251), 3013, 0, total);
				GameState.setMenuItem(GameState.getText(0, 252), 3000, 0, total + 1);
				GameState.setMenuItem(GameState.getText(1037), 3010, 0, total + 2);
			}
			else if(dialogType == 10)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(1038), 3000, 0, total);
			}
			else if(dialogType == 13)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(1039), 3011, 0, total);
			}
			else if(dialogType == 14)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(1040), 3012, 0, total);
			}
			else if(dialogType == 15)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(1041), 3000, 0, total);
			}
			else if(dialogType == 17)
			{
				GameState.initMenu(total + 2);
				GameState.setMenuItem(GameState.getText(1042), 3000, 0, total);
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

		if ((count = readVarByte()) >= capacity)
		{
			StringCodec.log((new StringBuffer().append("TooManySprInzone ").append(count)).toString());
			skipBytes(2 * (count - 39));
			count = 39;
		}
		for (int i = 0; i < count; i++)
			sprites[i] = readShort();
		GameState.player.mapZ = GameState.mapZ = readInt();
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

		GameState.player.mapMode = readByte();
		
		GameState.mapName = readVarString();
		
		MapZone.markers.removeAllElements();
		CharacterIndex.allObjects.removeAll(CharacterIndex.npcs);
		CharacterIndex.npcs.removeAllElements();
		int actorCount = readByte();
		for (int l1 = 0; l1 < actorCount; l1++)
		{
			int packed;
			byte bActorType = (byte)((packed = readVarByte()) & 0x7f);
			boolean isShow = (packed >> 7) == 0;
			int actorId = readInt();
			int x = readInt();
			int y = readInt();
			String name = readVarString();
			String title = readVarString();

			// a nameless actor takes its name from the bracketed part of its title
			if (actorId == 0 && !title.equals(""))
			{
				int open = title.indexOf("\u3010");
				int close = title.indexOf("\u3011");
				if (open >= 0 && close >= 0 && close > open)
					name = title.substring(open + 1, close);
			}
			GameState.addMapActor(bActorType, x, y, actorId, name, title, (byte)0, isShow);

			if (isShow){
				MapZone.addMarker(actorId, name, x, y);
			}
		}

		if (readByte() == 1)
		{
			int actorId = readInt();
			int x = readInt();
			int y = readInt();
			String name = readVarString();
			GameState.addMapActor((byte)0, x, y, actorId, name, "", (byte) 1, true);
			MapZone.addMarker(actorId, name, x, y);
		}
		if (GameState.mapId < 10000)
			GameState.resetInstance();
		else if (GameState.mapId > 10000 && GameState.mapId < 20000)
			GameState.inInstance = true;
		GameState.changeState(11);

}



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
            skipBytes(1);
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
            pc.gender = faction;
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
        this.resultCode = readByte();
        if ((byte) 1 == resultCode) {
            byte slot = readByte();
            String name = readFixed33String(0, 33);
            byte faction = readByte();
            skipBytes(1);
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
            pc.gender = faction;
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
            if ((byte) 3 == resultCode) {
                GameState.showMessage(GameState.errorText(40));
            } else if ((byte) 9 == resultCode) {
                GameState.showMessage(GameState.getText(907));
            }
            new StringBuffer().append("del or creat char fail").append(resultCode)
                    .toString();
            GameState.refresh();
        }
    }

    private void handlePlayerMoney() {
        int value = readInt();
        GameState.player.money = value;
    }

    private static void showNotice() {
        GameState.showMessage(GameState.getText(1048));
    }

    private void handleLogin() {
        GameState.servers.removeAllElements();
        GameState.extraServers.removeAllElements();
        int result;
        if ((result = readVarByte()) == 2) {
            GameState.showMessage(GameState.getText(1053));
        } else if (3 == result) {
            GameState.showMessage(GameState.getText(1054));
        } else if (6 == result) {
            int code = readInt();
            GameState.showMessage(new StringBuffer()
                    .append(GameState.getText(1055)).append(code).toString());
        } else if (7 == result) {
            GameState.showMessage(GameState.getText(1056));
        } else if (15 == result) {
            GameState.showMessage(GameState.getText(1057));
        } else if (10 == result) {
            // no message for this result
        } else if (19 == result) {
            readInt();
            readVarByte();
            String string = readVarString();
            if (string.length() > 0)
                GameState.showMessage(string);
            else
                GameState.showMessage(GameState.getText(1058));
        } else if (16 == result) {
            MessageBox.show((byte) 3, GameState.getText(1059),
                    GameState.getText(1059));
        } else if (17 == result) {
            GameState.showMessage(GameState.getText(1060));
        } else if (18 == result) {
            GameState.showMessage(GameState.getText(1061));
        } else if (20 == result) {
            GameState.showMessage(GameState.getText(1062));
        } else if (1 == result) {
            int userId = readInt();
            GameState.userId = userId;
            GameState.loginServerId = readVarByte();
            GameState.loginKey = readStringFixed(0, readInt());
            (new StringBuffer()).append("LoginServerId=").append(GameState.loginServerId)
                    .append(" LoginKey=").append(GameState.loginKey).toString();
            int serverCount;
            if ((serverCount = readVarByte()) == 0) {
                GameState.refresh();
                GameState.showMessage(GameState.getText(1063));
                disconnect();
                return;
            }
            for (int i = 0; i < serverCount; i++) {
                ServerEntry se = new ServerEntry();
                se.id = readInt();
                se.name = readVarString();
                se.host = readVarString();
                se.port = readVarShort();
                se.backupHost = readVarString();
                se.backupPort = readVarShort();
                se.status = readByte();
                byte closedFlag = readByte();
                se.closed = closedFlag == 1;
                if (se.id == ClientState.lastServerId
                        && (byte) 0 == closedFlag) {
                    ServerEntry current = new ServerEntry();
                    current.id = se.id;
                    current.name = (new StringBuffer())
                            .append(GameState.getText(1064))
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
                GameState.player = null;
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
            GameState.showMessage(GameState.getText(1065));
        GameState.refresh();
        disconnect();
    }

    private void handleBoxUpdate() {
        byte boxtype = readByte();
        int itemId = readVarShort();
        byte fromPos = readByte();
        byte toPos = readByte();
        ItemBox box = ItemBox.get(boxtype, false, 0);

        Item2 item = GameState.bag.findById(itemId);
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
        Item2 item;
        if ((item = box.getItem(bodyidx)) == null) {
            new StringBuffer().append("updating the attrib of goods has error  definition id ").append(itemId).append(GameState.getText(1083)).append(bodyidx).toString();
        } else {
            byte count = readByte();

            for (int i = 0; i < count; i++) {
                byte flags = readByte();
                bitPosition = 0;
                byte group = (byte) readBits((long) flags, 2);
                byte attr = (byte) readBits((long) flags, 6);
                int value = readInt();
                if (attr < 15) {
                    if (item.attributes == null)
                        item.attributes = new int[5][];
                    if (item.attributes[group] == null)
                        item.attributes[group] = new int[15];
                    item.attributes[group][attr] = value;
                } else if (attr == (byte) 15) {
                    item.count = (short) value;
                    if (box == GameState.bag) {
                        GameConfig.markDirty(itemId);
                        QuickBar.update(item.itemId, GameState.bag.countOf(item.itemId));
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
                } else if (attr == (byte) 19) {
                    item.bind = (byte) value;
                } else if (attr == (byte) 20) {
                    item.freeValue = value;
                }
            }
            ItemBox.refreshAll();
        }
    }

    private void handleEquipSwap() {
        ItemBox.refreshAll();
        GameState.pendingRequest = 0;
        byte action = readByte();
        byte result = readByte();
        if ((byte) 0 == action) {
            if ((byte) 1 == result) {
                GameState.showMessage(GameState.getText(1084));
                return;
            }
            if ((byte) 2 == result) {
                GameState.showMessage(GameState.getText(1085));
                return;
            }
            if ((byte) 0 == result) {
                readShort();

                byte bagPos = readByte();
                byte equipPos = readByte();
                short swappedId = readShort();

                byte newBagPos = readByte();
                Item2 equipped = GameState.equipment.getItem(equipPos);
                Item2 item = GameState.bag.getItem(bagPos);
                GameState.bag.removeItem((int) bagPos);
                if (swappedId > 0)
                    GameState.equipment.removeItem((int) equipPos);
                item.slot = equipPos;
                GameState.equipment.putItem(item, equipPos);
                if (swappedId > 0 && equipped != null) {
                    equipped.slot = newBagPos;
                    GameState.bag.putItem(equipped, equipped.slot);
                }
            }
        } else if ((byte) 1 == action) {
            if ((byte) 3 == result)
                GameState.showMessage(GameState.getText(898));
            else if ((byte) 0 == result) {
                readShort();

                byte equipPos = readByte();
                byte bagPos = readByte();

                Item2 item = GameState.equipment.getItem(equipPos);
                GameState.equipment.removeItem((int) equipPos);
                item.slot = bagPos;
                GameState.bag.putItem(item, bagPos);
            }
        }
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
        Item2 item;
        if ((item = box.getItem(bodyidx)) == null) {
            new StringBuffer().append("updating goods extend attrib has error  definite id").append(itemId).append(GameState.getText(1083)).append(bodyidx).toString();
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
            if ((actor = (CharacterIndex) CharacterIndex.entities.elementAt(k)) != null) {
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
        Player.lastSlot = readShort();
        int leader_id = Player.teamLeaderId = readInt();
        for (int k = 0; k < pl_count; k++) {
            int id = readInt();
            int level = readVarByte();
            int type = level >> 7;
            level &= 127;
            int aura = readVarByte();
            int headId = readVarByte();
            int x_parm = readVarByte();
            int y_parm = readVarByte();
            String playername = readVarString();
            Player p;
            if ((p = CharacterIndex.find(GameState.teamMembers, id)) == null) {
                p = new Player();
                GameState.teamMembers.addElement(p);
            }
            p.gender = (byte) type;
            p.init(playername, id, (byte) level, (byte) aura);
            p.setRelation(2);
            Player.markTeamMember(id);
            p.stats[4] = 100;
            p.stats[5] = 100;
            p.tileX = (byte) x_parm;
            p.tileY = (byte) y_parm;
            p.head = (byte) headId;
            p.teamFlag = 1;
            if (id == leader_id) {
                p.teamRole = 2;
                if (leader_id == GameState.player.id) {
                    GameState.player.teamRole = 2;
                }
            }
        }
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
            GameState.storageBox = new ItemBox(2, 7, 0);
            GameState.storageBox.init();
            GameState.storageBox.open();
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
                    ByteReader reader;
                    Item2.read(reader = new ByteReader(dataBuffer, readPos));
                    readPos += reader.bytesRead();
                    readByte();
                }
                continue;
            }
            ItemBox.slotIds[slot] = itemId;
            ItemBox.slotPrices[slot] = price;
            ItemBox.slotCounts[slot] = amount;
            if (hasItem > 0) {
                ByteReader reader;
                Item2 item = Item2.read(reader = new ByteReader(dataBuffer, readPos));
                readPos += reader.bytesRead();
                byte status = readByte();
                if (GameState.storageBox.getItem(slot) != null) {
                    ItemBox.updateSlot(false,
                            GameState.storageBox,
                            GameState.storageBox.getItem(slot),
                            GameState.storageBox.getItem(slot).count);
                }
                ItemBox.placeItem(true,
                        GameState.storageBox, item,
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
        byte resultType = readByte();
        readByte();
        byte bag1_width = readByte();
        byte bag1_height = readByte();
        byte box_height = readByte();
        GameState.bag.sort();
        GameState.activeMenu.reset();
        switch (resultType) {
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
            GameState.showAlert(GameState.getText(1087), true);
        }
    }

    private void handleStorageOpen() {
        ItemBox box = new ItemBox(0, GameState.bag.slots, 0);

        box.setBounds(5, 7, 310, 127);
        ItemBox.selection = null;
        byte key = readByte();
        if (key == 1) {
            byte count = readByte();
            for (int i = 0; i < count; i++) {
                ByteReader reader;
                Item2 item = Item2.read(reader = new ByteReader(this.dataBuffer, readPos));
                readPos += reader.bytesRead();
                box.putItem(item, item.slot);
            }
            box.sort();
            ItemBox.selectedIndex = -1;
        } else {
            Hashtable hashtable = new Hashtable<>();
            int capacity = GameState.bag.slots;
            for (int i = 0; i < capacity; i++) {
                Item2 item;
                if ((item = GameState.bag.getItem(i)) != null) {
                    Item2 copy = new Item2();
                    copy.copyFrom(item);
                    copy.slot = item.slot;
                    hashtable.put(new Integer(copy.slot), copy);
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
                    int update_num = readVarByte();
                    readByte();
                    byte aim_pos = readByte();
                    byte lockState = readByte();

                    Item2 item = Item2.read(new ByteReader(dataBuffer, readPos));
                    if (item != null) {
                        item.count = (short) update_num;
                        item.slot = aim_pos;
                        item.lockState = lockState;
                        GameState.storageBox.removeItem((int) aim_pos);
                        GameState.storageBox.putItem(item, aim_pos);
                    }
                } else {
                    int itemId = readInt();
                    int amount = readVarByte();
                    byte src_pos = readByte();
                    byte aim_pos = readByte();
                    byte bind_status = readByte();
                    Item2 source = GameState.storageSource.getItem(src_pos);
                    Item2 target = GameState.storageBox.getItem(aim_pos);
                    ItemBox.selection = null;
                    if (source != null && source.itemId == itemId && source.count >= amount) {
                        if (target == null) {
                            Item2 item;

                            (item = new Item2()).copyFrom(source);
                            item.count = (short) amount;
                            item.slot = aim_pos;
                            item.lockState = bind_status;
                            source.count -= (short) amount;
                            GameState.storageBox.putItem(item, aim_pos);
                        } else if (target.count + amount <= target.maxCount) {
                            target.count += amount;
                            source.count -= amount;
                        }
                        if (source.count == 0)
                            GameState.storageSource.removeItem((int) src_pos);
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
                int update_num = readVarByte();
                byte aim_pos = readByte();
                byte src_pos = readByte();
                Item2 item;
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
                Item2 item;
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
        Player.reportedX = this.readShort();
        Player.reportedY = this.readInt();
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
    private void readNameTable() {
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
            if (i == GameState.player.team) {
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
            GameState.player.groupId = Item.id;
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
            if (GameState.player.id == charId) {
                GameState.player.state = info2;
            }
        }
    }

    private void readTimedNotice() {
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

    private void readObjectList() {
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
                    ObjectList.tags[i] = GameState.player.name;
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

    private void readRecordEntries() {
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

    private void readPing() {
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
        ServerInfo.bytesSent += pktSize;
        if (pktSize != size) {
            return;
        }
        if (size >= 4) {
            this.connection.send(data, size);
        }
    }

    public final void sendTimeSync() {
        if (this.connection == null || !GameState.isConnected()) {
            return;
        }
        // Only the low 32 bits of the timestamp are sent.
        GameState.lastPing = GameState.currentTime();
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
        this.writeInt(value);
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
    private void readAccountOptions() {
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
            Account.optionLabels[i] = new StringBuffer().append(i + 1).append(".").append(GameState.getText(0, Account.optionIds[i])).toString();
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
     * "/-1" in the text marks where the nick is inserted. The line being sent is cleared before the
     * text goes in when no marker is present, and always after sending.
     */
    public final void sendMessage(int targetId, byte channel, String text) {
        if (text.indexOf("/-1") == -1) {
            ChatLog.clear();
        }
        if (text.indexOf("/-1") != -1) {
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
        String payload = new StringBuffer()
                .append(text)
                .append("^").append(ChatLog.tagA)
                .append("^").append(ChatLog.tagB)
                .append("^").append(ChatLog.tagC)
                .append("^").append(ChatLog.tagD)
                .append("^").append(ChatLog.nick)
                .append("^").append(ChatLog.tagE).toString();
        byte[] destData = StringCodec.encode(payload, "UTF-8");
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
            if (!attackActive) {
                return;
            }
            attackActive = false;
            GameState.player.actionState = 0;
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
            attackActive = true;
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
        if (GameState.player.isReady()) {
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
        if (GameState.player.isReady()) {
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


    public final void writeItemState(Item2 item, int extra) {
        // Nothing is sent while the chat box is active, and an empty item is skipped as well.
        if (!GameState.chatBox.isActive()) {
            if (item.isEmpty()) return;

            // The timestamp is set only when a packet is actually written.
            item.time = GameState.currentTime();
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
        if (GameState.localChar != null) {
            writeInt(GameState.localChar.index);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void writeBankWithdraw() {
        writeHeader(4, (short) 887);
        if (GameState.localChar != null) {
            writeInt(GameState.localChar.index);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void writeEquipSlot(int slot, byte val1, byte val2) {
        writeHeader(13, (short) 880);
        if (GameState.localChar != null) {
            writeByte((byte) 1);
            writeInt(GameState.localChar.index);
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
        if (GameState.localChar != null) {
            writeInt(GameState.localChar.index);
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
                GameState.currentBox = box;
                if (GameState.openBox != null) {
                    GameState.openBox = GameState.currentBox;
                    GameState.openBox.open();
                }
                return;
            }
        }
        // In mode 0 a box request is sent first, so it always comes before this selection on the
        // wire.
        if (ItemBox.mode == 0) writeBoxRequest();
        ItemBox.slot = index;

        writeHeader(0, (short) 952);
        if (GameState.localChar != null) {
            writeByte((byte) 1);
            // When a local character exists, its index replaces the caller's index, both on the
            // wire and in ItemBox.slot.
            ItemBox.slot = GameState.localChar.index;
        } else {
            ItemBox.slot = index;
            writeByte((byte) 0);
        }
        writeInt(ItemBox.slot);
        // Bit 0 carries flag1 and bit 1 carries flag2, so both set gives 3.
        writeByte((byte) ((flag1 ? 1 : 0) | (flag2 ? 2 : 0) & 0xff));
        writeInt(value);
        flushBuffer();
        GameState.setState(3);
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
        if (GameState.localChar != null) {
            writeInt(GameState.localChar.index);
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
        if (GameState.localChar != null) {
            writeInt(GameState.localChar.index);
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
        GameState.inventory.refresh();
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
        writeByte((byte) val3);
        flushBuffer();
    }

    public final void writeCraftAction(int id) {
        writeHeader(8, (short) 846);
        writeInt(id);
        flushBuffer();
    }

    public final void writeSkillReset() {
        writeHeader(4, (short) 967);
        if (GameState.localChar != null) {
            writeInt(GameState.localChar.index);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void writeByteQuad(byte val1, int val2, byte val3, int val4) {
        writeHeader(12, (short) 968);
        if (GameState.localChar != null) {
            writeInt(GameState.localChar.index);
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
        if (GameState.localChar != null) {
            writeInt(GameState.localChar.index);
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
        writeByte(v1);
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
        writeByte(count);
        flushBuffer();
    }

    public final void writeItemCountAlt(int index, byte count) {
        // The same +1 shift as writeItemCount applies here.
        index++;
        writeHeader(0, (short) 2908);
        writeByte((byte) 11);
        writeShort2((short) index);
        writeByte(count);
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
        writeInt(count);
        flushBuffer();
    }

    public final void writeClanKick(int playerId) {
        writeHeader(8, (short) 1271);
        writeInt(playerId);
        flushBuffer();
    }

    public final void writeCommand1265() {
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
        GameState.refreshState();
    }

    public final void writeSpellUse(int id) {
        writeHeader(10, (short) 2510);
        writeInt(id);
        writeShort2((short) GameState.selectedSlot);
        flushBuffer();
    }

    public final void writeSelectedItemValue(short value) {
        writeHeader(10, (short) 2511);
        writeInt(GameState.selectedItem);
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
        int[] ids = new int[]{GameState.trackValue, id2};
        writeIds(GameState.trackId, ids);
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
        GameState.soundPlayer.play(value);
        flushBuffer();
    }

    public final void writeObjectUseTriple(int id, int val1, int val2) {
        writeHeader(0, (short) 1074);
        writeByte((byte) val2);
        writeInt(id);
        writeByte((byte) val1);
        flushBuffer();
    }

    public final void writeCommand1076() {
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
        if (GameState.localChar != null) {
            writeInt(GameState.localChar.index);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }


    public final void writeCurrentLevel(CharacterIndex cell) {
        int i = (cell == null) ? 0 : cell.index;
        // Repeated calls with the same index, or null twice in a row since null maps to 0, send
        // nothing. The remembered index is shared across all handler instances.
        if (lastCellIndex == i) return;
        // The index is recorded before the send check, so a cell that fails the check is still
        // remembered and will not be tried again until a different index comes in.
        lastCellIndex = i;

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
        writeShort2(arg2);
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

    private void readSlotList() {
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
            GameState.changeState(48);
            GameState.initList(SkillSlot.list.size(), 5);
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
            if (GameState.itemBox == null) {
                GameState.itemBox = new ItemBox(3, 14, 2);
                GameState.itemBox.init();
            } else {
                GameState.itemBox.update();
            }

            short id = readShort();
            byte stance = readByte();
            byte mood = readByte();
            byte rank = readByte();
            SkillSlot.flags = readByte();
            byte numSlots = readByte();

            for (int i = 0; i < numSlots; i++) {
                // Each item is decoded by a separate reader over the shared buffer, so readPos
                // must move forward by exactly the bytes that reader used, or every later field is
                // read from the wrong offset.
                ByteReader itemReader = new ByteReader(dataBuffer, readPos);
                Item2 item = Item2.read(itemReader);
                readPos += itemReader.bytesRead();
                GameState.itemBox.add(item, item.count);
            }

            // This reader starts after the last item; readPos is not advanced past what
            // SkillSlot.read consumes, so nothing may be read from this handler's buffer after it.
            ByteReader reader = new ByteReader(dataBuffer, readPos);
            SkillSlot.read(reader);
            GameState.refreshItems();
            GameState.resetView();
            if (flag) {
                GameState.changeState(48);
            }
            GameState.setPanel(7, true);
            // The three attribute bytes are always read, even when there is no target to hold
            // them, so the stream stays aligned.
            if (ItemBox.target != null) {
                ItemBox.target.stance = stance;
                ItemBox.target.mood = mood;
                ItemBox.target.rank = rank;
            }
            SkillSlot.current = id;
            GameState.state = 3;
        }
        // Runs for every status, including failure, so the pending update is always finished once
        // this message is handled.
        GameState.closeWaitDialog();
    }

    private void readNpcSync() {
        byte status = readByte();
        if (status == 1) {
            if (GameState.itemBox == null) {
                GameState.itemBox = new ItemBox(3, 14, 2);
                GameState.itemBox.init();
            } else {
                GameState.itemBox.update();
            }

            short id = readShort();
            SkillSlot.target = readStringFixed(0, readByte());
            SkillSlot.level = readShort();
            byte stance = readByte();
            byte mood = readByte();
            byte rank = readByte();
            SkillSlot.flags = readByte();
            byte numSlots = readByte();

            for (int i = 0; i < numSlots; i++) {
                ByteReader itemReader = new ByteReader(dataBuffer, readPos);
                Item2 item = Item2.read(itemReader);
                readPos += itemReader.bytesRead();
                GameState.itemBox.add(item, item.count);
            }

            GameState.refreshItems();
            GameState.resetView();
            GameState.changeState(48);
            GameState.setPanel(8, true);
            // As in the player sync, the bytes are always read and applied only when a target
            // exists.
            if (ItemBox.target != null) {
                ItemBox.target.stance = stance;
                ItemBox.target.mood = mood;
                ItemBox.target.rank = rank;
            }
            SkillSlot.current = id;
            ItemBox.refreshAll();
            GameState.state = 3;
        }
        // Runs whatever the status byte is, so a failed sync still ends the pending update.
        GameState.closeWaitDialog();
    }

    private void readChatMessage() {
        byte status = readByte();
        if (status == 1) {
            GameState.showMessage(GameState.getText(1099), true);
            short id = readShort();
            SkillSlot.defaultIndex = readByte();
            String msg = readStringFixed(0, readByte());
            byte ad2 = readByte();
            byte ad3 = readByte();
            byte ad4 = readByte();
            byte ad5 = readByte();
            GameState.chatBox.addMessage(id, msg, ad2, ad3, ad4, ad5);
        }
        // Runs for every status, so a rejected message still ends the pending update.
        GameState.closeWaitDialog();
    }

    private void readChatEnd() {
        byte status = readByte();
        if (status == 1) {
            GameState.showMessage(GameState.getText(1100), true);
            // The chat box is checked for null here, unlike in readChatMessage, which calls it
            // directly.
            if (GameState.chatBox != null) {
                GameState.chatBox.clear();
            }
            SkillSlot.defaultIndex = -1;
        }
        // Runs for every status, so the pending update ends even when nothing is cleared.
        GameState.closeWaitDialog();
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
            Player player = CharacterIndex.findPlayer(uid);
            if (player != null) {
                player.applyUpdate(id, info, ad2, ad3, ad4, ad5);
            }
        }
    }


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
			int slot = readVarShort();
			int grade = readByte();
			SkillSlot s = null;
			// An index beyond the list leaves nothing to update, but the grade message is still
			// shown.
			if (slot < SkillSlot.slots.size()) {
				s = (SkillSlot) SkillSlot.slots.elementAt(slot);
			}
			if (s != null)
				s.grade = (byte) grade;

			GameState.showMessage(StringCodec.formatNumber(GameState.getText(1101), grade), true);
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
					GameState.showMessage(GameState.getText(1102) + val + "！", true);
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
					TimedNotice.show(95, 56, 180, 1, 5000, GameState.getLabel(379));
			} else if (val > 10) {
				GameState.clearAlert(3);
			}

		}
	}

	private void handleUnlockNotice() {
		byte flg = readByte();
		if (flg == 1) {
			GameState.showMessage(GameState.getText(1103), true);
			writeByteIdByte((byte) 0, 0, (byte) 0);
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
			GameState.showMessage(GameState.getText(1104), true);
			writeByteIdByte((byte) 0, 0, (byte) 0);
		} else {
			GameState.showMessage(GameState.getText(1105), true);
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
		int freeAmount = readInt();
		byte itemPresence = readByte();
		
		SkillSlot.slotNumber = num;
		SkillSlot.freeAmount = freeAmount;
		SkillSlot.itemPresence = itemPresence;
				
		if (tp == 1) {
			byte slotCount = readByte();
			// The list is rebuilt from scratch and the selection reset to -1, so a packet that
			// flags no slot leaves nothing selected.
			SkillSlot.slots.removeAllElements();
			SkillSlot.selectedIndex = -1;
			GameState.player.equippedSlot = null;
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
					GameState.player.equippedSlot = aSlot;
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
		writeHeader(4, (short) 2600);
		flushBuffer();
	}

	public final void sendQueryPage(int id) {
		writeHeader(8, (short) 2602);
		writeInt(id);
		flushBuffer();
	}

	public final void sendQueryDetail(int id) {
		writeHeader(8, (short) 2604);
		writeInt(id);
		flushBuffer();
	}

	public final void sendQueryAction(int id) {
		writeHeader(8, (short) 2606);
		writeInt(id);
		flushBuffer();
	}

	private void handleMenuList(){
		byte stp = readByte();
		if (stp == 1) {
			readInt();
			byte menuCount = readByte();
			MenuItem2.items.removeAllElements();
			MenuItem2 header = new MenuItem2();
			header.label = GameState.getText(1106);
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
			short selection = readShort();
			readVarString();
			GameState.player.menuSelection = selection;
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
						s = GameState.getText(1107) + s + "】！";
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
			short selection = readShort();
			p.menuSelection = selection;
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
		byte bytes[];
		int length = (bytes = StringCodec.getBytes(s, "UTF-8")).length;
		// The size passed is 14 plus the text: a 4-byte header, then flag, id, code, kind, flag
		// and length (1+4+2+1+1+1) before the bytes.
		writeHeader(14 + length, (short) 1204);
		if (GameState.chatTarget != null) {
			writeByte((byte) 1);
			writeInt(GameState.chatTarget.id);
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
		flushBuffer();
	}

	public final void sendChat(int id, int kind, String s) {
		byte bytes[];
		int length = (bytes = StringCodec.getBytes(s, "UTF-8")).length;
		// 10 plus the text: a 4-byte header, then id (4), kind (1) and length (1).
		writeHeader(10 + length, (short) 1200);
		writeInt(id);
		writeByte((byte) kind);
		writeByte((byte) length);
		writeBytes(bytes);
		flushBuffer();
	}

	public final void sendText(String s) {
		byte bytes[];
		int length = (bytes = StringCodec.getBytes(s, "UTF-8")).length;
		writeHeader(5 + length, (short) 1203);
		writeByte((byte) length);
		writeBytes(bytes);
		flushBuffer();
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
				GameState.getText(249),
				"^b" + GameState.copyName + GameState.getText(1108) + GameState.copyLevel
						+ GameState.getText(1109) + GameState.copyInfo + "^b", 282, 30000L);
	}

	// rows are separated by ';', cells by ','
	private void handleStringTable() {
		String data = readString();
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
		int coin = readInt();
		GameState.endWaiting();
	}

	private void handleActivateResult() {
		byte result = readByte();
		if (result == 1) {
			Constants.openScreen(3);
		} else if (result == 0) {
			GameState.showAlert(GameState.getText(1112));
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
				GameState.alertTimes[3] = GameState.currentTime();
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
			GameState.showDialog(26, GameState.getText(1113),
					StringCodec.formatPair(GameState.getText(1114), Constants.resultName, Constants.resultCode), 0);
		} else {
			GameState.showAlert(GameState.getText(1115));
		}
		GameState.endWaiting();
	}

	public final void sendSelectTarget() {
		// The request goes out only when there is a target and the player is neither busy nor in
		// state 8.
		if (Player.target != null && !GameState.player.isBusy() && !GameState.player.hasState(8)) {
			if (Player.target.isTargetable()) {
				writeHeader(8, (short) 643);
				writeInt(Player.target.id);
				flushBuffer();
			}
		}
	}

	public final void sendTargetInfoRequest(byte type, int id, int value) {
		writeHeader(13, (short) 644);
		writeByte(type);
		writeInt(id);
		writeInt(value);
		flushBuffer();
	}

	public final void sendTargetCommand(int id) {
		writeHeader(8, (short) 645);
		writeInt(id);
		flushBuffer();
	}

	public final void sendRoleText(String text) {
		if (text == null) {
			text = "";
		}
		byte[] bytes = StringCodec.getBytes(text, "UTF-8");
		int length = bytes.length;
		writeHeader(length + 12, (short) 2153);
		writeInt(GameState.roleId);
		// Here the length is a full int, so 12 covers the header, the role id and the length.
		writeInt(length);
		writeBytes(bytes);
		flushBuffer();
	}

	public final void sendRoleTexts(String[] texts) {
		if (texts == null) {
			return;
		}
		// A size of 0 is passed because the length of the strings is not known beforehand.
		writeHeader(0, (short) 2154);
		writeInt(GameState.roleId);
		writeByte((byte) texts.length);
		for (int i = 0; i < texts.length; i++) {
			writeString(texts[i]);
		}
		flushBuffer();
	}

	public final void sendIdText(int id, String text) {
		if (text == null) {
			return;
		}
		byte[] bytes = StringCodec.getBytes(text, "UTF-8");
		writeHeader(12 + bytes.length, (short) 338);
		writeInt(id);
		writeInt(bytes.length);
		writeBytes(bytes);
		flushBuffer();
	}

	public final void sendValues(int first, int second, int third, int fourth) {
		writeHeader(20, (short) 1125);
		writeInt(first);
		writeInt(second);
		writeInt(third);
		writeInt(fourth);
		flushBuffer();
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
			long now = GameState.currentTime();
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

	/**
	 * Commands 2200, 2202, 2203 and 2284 to 2286 carry nothing this client reads; the frame is
	 * accepted and dropped after dispatch.
	 */
	private void handleCommand2200() {
	}

	private void handleCommand2202() {
	}

	private void handleCommand2203() {
	}

	private void handleCommand2284() {
	}

	private void handleCommand2285() {
	}

	private void handleCommand2286() {
	}

	private void handleAddCharacter() {
		readCharacter(false);
	}

	private void readCharacter(boolean withOwner) {
		try {
			int charId = readInt();
			int secondId = readInt();
			RemoteCharacter character;
			if ((character = CharacterIndex.findRemote(charId)) == null) {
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
					// The status block describes the owner; with no owner there is nothing to clear.
					if (readByte() == 1) {
						byte kind = readByte();
						byte model = readByte();
						character.owner = new Player();
						character.owner.init("", 0, model, (byte) 0);
						character.owner.kind = kind;
						applyAttributes(character.owner, false);
					}
					if (readByte() == 1) {
						byte len = readByte();
						character.owner.statusText = readStringFixed(0, len);
						character.owner.statusAmount = readInt();
						character.owner.statusDuration = readInt();
					} else if (character.owner != null) {
						character.owner.statusText = null;
					}
				}
				character.modelIndex = modelIndex;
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
			e.printStackTrace();
		}
	}

	private void writeOrderPair(byte order, CharacterIndex challenger, CharacterIndex accepter) {
		writeByte(order);
		if (challenger != null)
			writeInt(challenger.id);
		else
			writeInt(Player.defaultChallenger);
		if (accepter != null)
			writeInt(accepter.id);
		else
			writeInt(Player.defaultAccepter);
	}

	final void sendPkAccept(CharacterIndex challenger, CharacterIndex accepter) {
		writeHeader(13, (short) 1260);
		writeOrderPair((byte) 2, challenger, accepter);
		flushBuffer();
	}

	final void sendPkChallenge(CharacterIndex challenger, CharacterIndex accepter) {
		writeHeader(13, (short) 1260);
		writeOrderPair((byte) 1, challenger, accepter);
		flushBuffer();
	}

	final void sendPkRefuse(CharacterIndex challenger, CharacterIndex accepter) {
		writeHeader(13, (short) 1260);
		writeOrderPair((byte) 3, challenger, accepter);
		flushBuffer();
	}

	final void sendPkCancel(CharacterIndex challenger, CharacterIndex accepter) {
		writeHeader(13, (short) 1260);
		writeOrderPair((byte) 5, challenger, accepter);
		flushBuffer();
	}

	final void sendLogin() {
		if (GameState.player == null)
			return;
		writeHeader(0, (short) 400);
		writeInt(GameState.userId);
		writeInt(GameState.player.id);
		writeInt(GameState.player.mapId);
		writeShort2((short) GameState.player.posX);
		writeShort2((short) GameState.player.posY);
		writeByte(GameState.loginMode);
		byte keyBytes[] = StringCodec.getBytes(GameState.loginKey, "UTF-8");
		writeInt(keyBytes.length);
		writeBytes(keyBytes);
		flushBuffer();
	}

	private void sendHeroSelect(int id) {
		writeHeader(0, (short) 2253);
		writeInt(id);
		flushBuffer();
	}

	final void sendIndexRequest(int index) {
		writeHeader(0, (short) 966);
		writeShort2((short) index);
		flushBuffer();
	}

	final void sendFlag(byte flag) {
		writeHeader(0, (short) 2303);
		writeByte(flag);
		flushBuffer();
	}

	final void sendDialogData() {
		writeHeader(0, (short) 2701);
		writeByte((byte) DialogData.data.length);
		writeBytes(DialogData.data);
		flushBuffer();
	}

	final void sendEffects(int effectIds[]) {
		writeHeader(0, (short) 2707);
		// Entries equal to 0 are empty and are neither counted nor sent, so the count written
		// first always matches the pairs that follow.
		byte active = 0;
		for (int i = 0; i < effectIds.length; i++)
			if (effectIds[i] != 0)
				active++;

		writeByte(active);
		if (active == 0) {
			flushBuffer();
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

		flushBuffer();
	}

	final void sendLookup() {
		writeHeader(0, (short) 2702);
		short values[] = DialogData
				.collect(LookupTable.entries);
		writeByte((byte) values.length);
		for (int i = 0; i < values.length; i++)
			writeShort2(values[i]);

		flushBuffer();
		// The collected data is cleared only after it is sent.
		DialogData.reset();
	}

	final void sendExtraData() {
		writeHeader(0, (short) 2706);
		writeByte((byte) DialogData.flags.length);
		writeBytes(DialogData.flags);
		flushBuffer();
	}

	public final void sendDeviceInfo() {
		String s = ServerInfo.describe();
		writeHeader(0, (short) 3051);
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
		flushBuffer();
	}

	public final void sendToggle(boolean flag) {
		writeHeader(0, (short) 653);
		writeByte(flag ? (byte) 1 : (byte) 0);
		flushBuffer();
	}

	// full: all 12 slots follow; otherwise a bit mask selects the slots that follow
	private void applyAttributes(Player player, boolean full) {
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
		writeHeader(0, (short) 856);
		writeByte(type);
		writeInt(VerifyData.code);
		flushBuffer();
		GameState.waitForReply();
	}
}
