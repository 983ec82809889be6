/*
 * Checks Packet.parse and Record on hand-built packets, plus PacketQueue's order and sequence
 * wrap. Each packet is a 6-byte header (42, channel 4, two-byte sequence, two-byte data length)
 * followed by elements made of a two-byte type, a two-byte length and the value.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

/**
 * Records and the packet queue.
 */
public class PacketTest {

    /**
     * 17 = key type 1 "k" (5) + value type 5 "vw" (6) + data type 6 {1, 2} (6); sequence 5.
     */
    private static final byte[] KEY_VALUE_DATA = { 42, 4, 0, 5, 0, 17,
        0, 1, 0, 1, 'k', 0, 5, 0, 2, 'v', 'w', 0, 6, 0, 2, 1, 2 };
    /**
     * The number bytes 1, 44 are read big-endian: 1 * 256 + 44 = 300.
     */
    private static final byte[] NUMBER_TEXT = { 42, 4, 0, 6, 0, 12,
        0, 4, 0, 2, 'h', 'i', 0, 8, 0, 2, 1, 44 };
    private static final byte[] EMPTY = { 42, 4, 0, 7, 0, 0 };

    @Test
    public void recordsParseAndSerializeToTheSameBytes() throws Exception {
        Record r = (Record)Packet.parse(KEY_VALUE_DATA);
        assertEquals("vw", r.getValue());
        assertArrayEquals(new byte[] { 1, 2 }, r.getData());
        // Serializing with the parsed sequence must give back every byte.
        assertArrayEquals(KEY_VALUE_DATA, r.serialize(5));
        r = (Record)Packet.parse(NUMBER_TEXT);
        assertEquals(300, r.getNumber());
        assertEquals("hi", r.text);
        assertArrayEquals(NUMBER_TEXT, r.serialize(6));
        r = (Record)Packet.parse(EMPTY);
        assertEquals(3, r.kind());
        assertArrayEquals(EMPTY, r.serialize(7));
    }

    @Test
    public void brokenPacketsThrow() {
        // In turn: an element longer than the data, a key beside a text, channel 3, and a header
        // cut short.
        byte[][] broken = {
            { 42, 4, 0, 1, 0, 5, 0, 4, 0, 9, 'h' },
            { 42, 4, 0, 1, 0, 10, 0, 1, 0, 1, 'k', 0, 4, 0, 1, 't' },
            { 42, 3, 0, 1, 0, 0 },
            { 42, 4, 0 } };
        for (int i = 0; i < broken.length; ++i) {
            try {
                Packet.parse(broken[i]);
                fail("packet " + i + " parsed");
            } catch (ProtocolException e) {
                // expected
            }
        }
    }

    @Test
    public void queueGivesPacketsInOrderAndSequenceWraps() throws Exception {
        PacketQueue q = new PacketQueue() {};
        q.queue = new Vector();
        q.queue.addElement(NUMBER_TEXT);
        q.queue.addElement(EMPTY);
        assertEquals(2, ((Record)q.nextPacket()).kind());
        assertEquals(3, ((Record)q.nextPacket()).kind());
        assertNull(q.nextPacket());
        // 0x7FFF is returned, then the sequence wraps to 0.
        q.sequence = 0x7FFF;
        assertEquals(0x7FFF, q.nextSequence());
        assertEquals(0, q.nextSequence());
    }
}
