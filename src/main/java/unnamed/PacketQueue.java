package unnamed;

import java.util.Vector;

/**
 * Base class for a packet queue.
 */
public abstract class PacketQueue implements Runnable {

    public Vector queue;
    public int sequence = 0;
    public volatile Thread thread;
    public volatile boolean running;

    /**
     * Returns the next sequence number.
     */
    public final int nextSequence() {
        int result = sequence;
        sequence = (sequence + 1) % 0x8000;
        return result;
    }

    /**
     * Opens a connection; does nothing by default.
     */
    public synchronized void open(String host, boolean secure)
            throws ProtocolException {}

    /**
     * Closes a connection; does nothing by default.
     */
    public synchronized void close() {}

    public final synchronized int queueSize() {
        if (queue == null) {
            return 0;
        }
        return queue.size();
    }

    /**
     * Removes and parses the next packet in the queue.  If the queue is
     * empty, then returns null.
     */
    public final Packet nextPacket() throws ProtocolException {
        byte[] x;
        synchronized (queue) {
            if (queue.size() == 0) {
                return null;
            }
            x = (byte[])queue.elementAt(0);
            queue.removeElementAt(0);
        }
        return Packet.parse(x);
    }

    /**
     * Sends a packet; does nothing by default.
     */
    public void send(Packet p) throws ProtocolException {}

    /**
     * Returns the limit for the queue size.
     */
    public int getLimit() {
        return 0;
    }

    /**
     * Returns the packet header; four zero bytes by default.
     */
    public byte[] getHeader() {
        return new byte[4];
    }

    /**
     * Does nothing by default.
     */
    public void run() {}
}
