import java.util.Hashtable;

/** Skill cooldowns: when each skill can be used again. */
public class CooldownTable {

    /** Skill id (Integer) to the time it is ready again (Long, GameState.currentTime()). */
    public Hashtable readyAt = new Hashtable();

    public void set(int skillId, int remainMs) {
        // Overwrites any earlier time for the skill; e.g. remainMs 1500 at time 10000 gives ready
        // at 11500.
        readyAt.put(Integer.valueOf(skillId), Long.valueOf(GameState.currentTime() + remainMs));
    }
}
