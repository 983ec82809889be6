/*
 * Queues three raw record packets, takes them out parsed, and serializes them back.
 * Run after mvn package: java -cp target/classes examples/PacketExample.java
 */

import java.util.Vector;

import unnamed.PacketQueue;
import unnamed.ProtocolException;
import unnamed.Record;

/**
 * Builds three well-formed packets and one cut packet as raw bytes, parses each with PacketQueue
 * and prints every Record's fields with its bytes serialized back.
 */
public final class PacketExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws ProtocolException {
        // PacketQueue is made through an empty anonymous subclass, and its vector is filled
        // directly with raw packets.
        PacketQueue queue = new PacketQueue() {};
        queue.queue = new Vector();
        // Header 42, channel 4, sequence 1, length 20, then type-length-value elements: type 1
        // "name" (8 bytes), type 5 "Bob" (7) and type 6 with byte 7 (5); 8 + 7 + 5 = 20.
        queue.queue.addElement(new byte[] { 42, 4, 0, 1, 0, 20,
            0, 1, 0, 4, 'n', 'a', 'm', 'e', 0, 5, 0, 3, 'B', 'o', 'b', 0, 6, 0, 1, 7 });
        // Length 13 = type 4 "hey" (7 bytes) + type 8 holding 0, 12 (6).
        queue.queue.addElement(new byte[] { 42, 4, 0, 2, 0, 13,
            0, 4, 0, 3, 'h', 'e', 'y', 0, 8, 0, 2, 0, 12 });
        queue.queue.addElement(new byte[] { 42, 4, 0, 3, 0, 0 });
        for (Record r; (r = (Record)queue.nextPacket()) != null;) {
            int sequence = queue.nextSequence();
            System.out.println("kind " + r.kind() + ": key=" + r.key + " value=" + r.getValue()
                    + " data=" + toHex(r.getData()) + " number=" + r.getNumber() + " text=" + r.text);
            System.out.println("  serialized as " + sequence + ": " + toHex(r.serialize(sequence)));
        }
        // Only 7 of the 9 promised data bytes follow, and the element inside claims 9 bytes for
        // "cut", so parsing throws.
        queue.queue.addElement(new byte[] { 42, 4, 0, 4, 0, 9, 0, 4, 0, 9, 'c', 'u', 't' });
        try {
            queue.nextPacket();
        } catch (ProtocolException e) {
            System.out.println("cut packet: " + e.getMessage());
        }
    }

    private static String toHex(byte[] x) {
        if (x == null) {
            return "null";
        }
        StringBuilder s = new StringBuilder();
        for (byte b : x) {
            s.append(String.format("%02x ", b));
        }
        // trim drops the space after the last byte.
        return s.toString().trim();
    }
}
