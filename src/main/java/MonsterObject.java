/** A monster in the world. */
public class MonsterObject extends CharacterIndex {

    /** Row of the monster table. */
    public short typeId;
    /** The monster's data, loaded from the monster table row. */
    public Object resource;
    /** First frame of the monster's animations. */
    public int animBase;
    public int hpValue;
    /** Id of the object the monster hates first. */
    public int ownerId;
    public int extraValue;

    public boolean isMonster() {
        return true;
    }

    public void init(String name, int id, int state) {
        this.name = name;
        this.id = id;
        this.state = state;
    }

    /** Walks to (x, y), arriving 'time' ms from now. */
    public void moveTo(int x, int y, short time) {
        setTarget(x, y);
        // time counts from moveStart, set below.
        moveTime = time;
        moving = true;
        // The start is stamped after target and time are set, so the walk runs from now.
        moveStart = GameState.currentTime();
    }

    /** The walk animation: the same as setAnimation(anim, frame). */
    public void moveTo(int anim, int frame) {
        setAnimation(anim, frame);
    }

    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        // Also turns to face the point, even when no walk follows.
        faceTo(x, y);
    }

    /** Walks to (x, y) at 'speed'. */
    public void setTargetWith(int x, int y, short speed) {
        setTarget(x, y);
        // The walk goes by speed; moveTime keeps its old value.
        this.speed = speed;
        moving = true;
        moveStart = GameState.currentTime();
    }

    /** Called after setHealth: a monster at zero health dies. */
    public void onHealthChanged() {
        // Zero health counts as dead, not only negative health.
        if (health <= 0) {
            die();
        }
    }
}
