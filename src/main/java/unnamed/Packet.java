package unnamed;

/**
 * A packet: a 6-byte header (byte 42, channel, sequence, data length) and its data.
 */
public abstract class Packet {

    /**
     * Converts this packet into an array of bytes.
     */
    public abstract byte[] serialize(int sequenceNumber);

    /**
     * Parses an incoming packet; only records (channel 4) are known.
     */
    static Packet parse(byte[] x) throws ProtocolException {
        if ((x.length < 6) || (x[1] != 4)) {
            throw new ProtocolException("O8", 135, 1);
        }
        return Record.parse(x, 0, 6 + ByteUtil.readShort(x, 4));
    }
}
