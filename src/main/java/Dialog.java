/** A window of a given size; open from its creation until close(). */
public class Dialog {

    public int width;
    public int height;
    public boolean modal;
    /**
     * Starts open; only close() clears it.
     */
    public boolean open = true;

    public Dialog(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void close() {
        open = false;
    }
}
