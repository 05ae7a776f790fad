/**
 * Encoding of secret login fields (password, room keys) before they are sent. The callers need
 * only a byte form of the text, so this is the plainest one: the UTF-8 bytes.
 */
public class Crypto {

    /** The bytes sent for text; empty for null text. */
    public byte[] encode(String text) {
        byte[] b = StringCodec.encode(text, "UTF-8");
        // A null from the codec becomes an empty array, so callers never receive null.
        return b == null ? new byte[0] : b;
    }
}
