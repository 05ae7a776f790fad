import java.util.Vector;

/** An attack effect shown on the map (command 1246); the last few stay listed while they play. */
public class AttackEffect {

    /** The effects playing, oldest first (at most 8). */
    public static Vector playing = new Vector();

    public boolean flag;
    /** The five values of the command, in wire order. */
    public short[] values;
    public byte kind;

    public static void play(boolean flag, short a, short b, short c, short d, short e, byte kind) {
        AttackEffect fx = new AttackEffect();
        fx.flag = flag;
        // The order matches the command, a first and e last.
        fx.values = new short[] {a, b, c, d, e};
        fx.kind = kind;
        // At most 8 are kept: a ninth play drops the effect added first.
        if (playing.size() >= 8) {
            playing.removeElementAt(0);
        }
        playing.addElement(fx);
    }
}
