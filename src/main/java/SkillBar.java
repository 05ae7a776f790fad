/** The skill bar; value is what the player property 18 sets on it. */
public class SkillBar {

    public int value;

    public void setValue(int value) {
        this.value = value;
        // Refreshes after the store, so a redraw sees the new value.
        GameState.refresh();
    }
}
