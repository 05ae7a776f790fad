import java.util.Hashtable;

/** Answers to other players' requests (command 804): sent at once and remembered by request id. */
public class RequestQueue {

    /** Request id (Integer) to the answer sent (Byte): 1 accept, 0 reject, 3 busy. */
    public Hashtable answers = new Hashtable();

    public void respond(int id, byte code) {
        // Stored before sending, so the answer is kept even without a connection.
        answers.put(Integer.valueOf(id), Byte.valueOf(code));
        // Without packets the answer is only recorded.
        if (GameState.packets != null) {
            GameState.packets.writeSlotByte(id, code);
        }
    }
}
