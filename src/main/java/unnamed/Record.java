package unnamed;

public final class Record extends Packet {

    public String key;
    public String value;
    public byte[] data;
    public int number;
    public String text;

    /**
     * Creates a key-value-data record, parsed from an incoming packet.
     * The key and value are the same as passed in, but the data is copied.
     */
    private Record(String key, String value, byte[] data) {
        this.key = key;
        this.value = value;

        byte[] tmp = new byte[data.length];
        System.arraycopy(data, 0, tmp, 0, data.length);
        this.data = tmp;

        number = -1;
        text = null;
    }

    /**
     * Creates a number-text record, parsed from an incoming packet.
     * The text is copied.
     */
    private Record(int number, String text) {
        key = null;
        value = null;
        data = null;

        this.number = number;
        this.text = new String(text);
    }

    /**
     * Produces an empty record.
     */
    private Record(int unused) {
        key = null;
        value = null;
        data = null;
        number = -1;
        text = null;
    }

    public Record() {
        this(-1);
    }

    /**
     * Returns what kind of record this is:
     * <ul>
     * <li>1 = key-value-data record</li>
     * <li>2 = number-text record</li>
     * <li>3 = empty record.</li>
     * </ul>
     */
    public final int kind() {
        if (key != null) {
            return 1;
        } else if (number >= 0) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Retrieves the value if it exists, or null otherwise.
     */
    public final String getValue() {
        if (kind() == 1) {
            return value;
        } else {
            return null;
        }
    }

    /**
     * Retrieves a copy of the data if it exists, or null otherwise.
     */
    public final byte[] getData() {
        if (kind() == 1) {
            byte[] tmp = new byte[data.length];
            System.arraycopy(data, 0, tmp, 0, data.length);
            return tmp;
        } else {
            return null;
        }
    }

    /**
     * Returns the numeric value if it exists, or -1 otherwise.
     */
    public final int getNumber() {
        if (kind() == 2) {
            return number;
        } else {
            return -1;
        }
    }

    /**
     * Converts this record into an array of bytes.
     */
    public final byte[] serialize(int sequenceNumber) {
        int size = 6;
        if (kind() == 1) {
            size += 4 + key.length();
            size += 4 + value.length();
            size += 4 + data.length;
        } else if (kind() == 2) {
            size += 6 + 4 + text.length();
        }

        byte[] result = new byte[size];

        ByteUtil.writeByte(result, 0, 42);
        ByteUtil.writeByte(result, 1, 4);
        ByteUtil.writeShort(result, 2, sequenceNumber);
        ByteUtil.writeShort(result, 4, size - 6);

        int offset = 6;

        if (kind() == 1) {
            ByteUtil.writeShort(result, offset, 1);
            ByteUtil.writeShort(result, offset + 2, key.length());
            byte[] x = ByteUtil.toBytes(key);
            System.arraycopy(x, 0, result, offset + 4, x.length);
            offset += 4 + x.length;

            ByteUtil.writeShort(result, offset, 5);
            ByteUtil.writeShort(result, offset + 2, value.length());
            x = ByteUtil.toBytes(value);
            System.arraycopy(x, 0, result, offset + 4, x.length);
            offset += 4 + x.length;

            ByteUtil.writeShort(result, offset, 6);
            ByteUtil.writeShort(result, offset + 2, data.length);
            System.arraycopy(data, 0, result, offset + 4, data.length);
        } else if (kind() == 2) {
            ByteUtil.writeShort(result, offset, 4);
            ByteUtil.writeShort(result, offset + 2, text.length());
            byte[] x = ByteUtil.toBytes(text);
            System.arraycopy(x, 0, result, offset + 4, x.length);
            offset += 4 + x.length;

            ByteUtil.writeShort(result, offset, 8);
            ByteUtil.writeShort(result, offset + 2, 2);
            ByteUtil.writeShort(result, offset + 4, number);
        }

        return result;
    }

    /**
     * Parses an incoming record packet.
     */
    public static Packet parse(byte[] x, int offset, int size)
            throws ProtocolException {
        Record result;

        /*
         * Retrieve the sequence number as well as elements present in the packet.
         */
        int sequence = ByteUtil.readShort(x, offset + 2);
        String key = null;
        String value = null;
        byte[] data = null;
        int number = -1;
        String text = null;
        for (int p = offset + 6; p < offset + size;) {
            byte[] elem;
            if ((elem = ByteUtil.readElement(x, p)) == null) {
                throw new ProtocolException("O8", 135, 0);
            }
            int type = ByteUtil.readShort(x, p);
            p += 4 + elem.length;
            switch (type) {
                case 1:
                    key = ByteUtil.fromBytes(elem);
                    break;
                case 5:
                    value = ByteUtil.fromBytes(elem);
                    break;
                case 6:
                    data = elem;
                    break;
                case 8:     // fall through
                case 9:
                    number = ByteUtil.readShort(elem, 0);
                    break;
                case 4:     // fall through
                case 11:
                    text = ByteUtil.fromBytes(elem);
                    break;
            }
        }

        /*
         * Finally, sanity-check the record and construct it.
         */
        if ((key == null) && (value == null) && (data == null) &&
                (number == -1) && (text == null)) {
            result = new Record(sequence);
        } else if ((key != null) && (value != null) && (data != null) &&
                (number == -1) && (text == null)) {
            result = new Record(key, value, data);
        } else if ((value == null) && (data == null) && (number != -1) &&
                (text != null)) {
            result = new Record(number, text);
        } else {
            throw new ProtocolException("O8", 135, 2);
        }

        return result;
    }
}
