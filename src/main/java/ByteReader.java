/**
 * Little-endian reader over a received frame, starting at an offset; the decoders of records
 * (items, events, effects, slots ...) read through it so the handler can advance by bytesRead().
 */
public class ByteReader {

    private byte[] data;
    private int start;

    /** Absolute offset of the next byte to read (start offset + bytes consumed). */
    public int position;

    public ByteReader(byte[] data, int offset) {
        this.data = data;
        this.start = offset;
        this.position = offset;
    }

    /** Bytes consumed since the offset given to the constructor. */
    public int bytesRead() {
        return position - start;
    }

    public byte readByte() {
        return data[position++];
    }

    /** One byte as an unsigned value (0..255). */
    public int readVarByte() {
        return readByte() & 0xff;
    }

    public short readShort() {
        // Low byte first: bytes 0x34 0x12 give 0x1234.
        int v = (data[position] & 0xff) | (data[position + 1] & 0xff) << 8;
        position += 2;
        return (short) v;
    }

    /** Two bytes as an unsigned value (0..65535). */
    public int readVarShort() {
        return readShort() & 0xffff;
    }

    public int readInt() {
        int v = readVarShort();
        // The low half comes first, so all four bytes run least significant first.
        return v | readVarShort() << 16;
    }

    /** len bytes as UTF-8 text; "" for a length of 0 or less, or one past the end of the data. */
    public String readStringFixed(int len) {
        // The position is left as it was here, so a length past the data consumes nothing.
        if (len <= 0 || len > data.length - position) {
            return "";
        }
        return StringCodec.decode(readBytes(len), "UTF-8");
    }

    /** UTF-8 text after a 1-byte unsigned length. */
    public String readVarString() {
        // A zero length byte consumes only that byte.
        return readStringFixed(readVarByte());
    }

    /** The next len bytes, copied. */
    public byte[] readBytes(int len) {
        byte[] b = new byte[len];
        System.arraycopy(data, position, b, 0, len);
        position += len;
        return b;
    }
}
