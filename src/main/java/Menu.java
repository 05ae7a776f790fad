/** A list menu on screen: its rows (label, action, value), the selected row and the display mode. */
public class Menu {

    public String[] labels;
    public int[] actions;
    public int[] values;
    /** The script a row runs, if any (NPC dialog options). */
    public String[] scripts;
    /** The icon of a row, if any (quest rows). */
    public byte[] icons;
    public int selected;
    public int scroll;
    public int mode;

    /**
     * All five arrays share one size; every row index must be below it.
     */
    public Menu(int size) {
        labels = new String[size];
        actions = new int[size];
        values = new int[size];
        scripts = new String[size];
        icons = new byte[size];
    }

    /**
     * scripts and icons are left alone and stay null and 0 unless set directly.
     */
    public void set(int index, String label, int action, int value) {
        labels[index] = label;
        actions[index] = action;
        values[index] = value;
    }

    /** Back to the first row. */
    public void reset() {
        // Scroll is reset too, so the first row is on screen as well as selected.
        selected = 0;
        scroll = 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
