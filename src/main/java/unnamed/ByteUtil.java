package unnamed;

/**
 * Big-endian reading and writing of packet bytes.
 */
public final class ByteUtil {

    /**
     * Writes one byte at the offset.
     */
    public static void writeByte(byte[] x, int offset, int value) {
        x[offset] = (byte)value;
    }

    /**
     * Writes a short at the offset.
     */
    public static void writeShort(byte[] x, int offset, int value) {
        x[offset] = (byte)(value >> 8);
        x[offset + 1] = (byte)value;
    }

    /**
     * Reads an unsigned short at the offset.
     */
    public static int readShort(byte[] x, int offset) {
        return ((x[offset] & 0xFF) << 8) | (x[offset + 1] & 0xFF);
    }

    /**
     * Returns the value of the element (type, length, value) at the offset,
     * or null where it runs past the array.
     */
    public static byte[] readElement(byte[] x, int offset) {
        if (offset + 4 > x.length) {
            return null;
        }
        int length = readShort(x, offset + 2);
        if (offset + 4 + length > x.length) {
            return null;
        }
        byte[] result = new byte[length];
        System.arraycopy(x, offset + 4, result, 0, length);
        return result;
    }

    /**
     * Converts a string to bytes, one byte a char.
     */
    public static byte[] toBytes(String s) {
        byte[] result = new byte[s.length()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (byte)s.charAt(i);
        }
        return result;
    }

    /**
     * Converts bytes to a string, one char a byte.
     */
    public static String fromBytes(byte[] x) {
        char[] result = new char[x.length];
        for (int i = 0; i < x.length; ++i) {
            result[i] = (char)(x[i] & 0xFF);
        }
        return new String(result);
    }
}
