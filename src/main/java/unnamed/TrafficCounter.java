package unnamed;

/**
 * Running counts of the bytes sent and received.
 */
public final class TrafficCounter {

    public static long sent;
    public static long received;

    /**
     * Counts bytes sent.
     */
    public static synchronized void addSent(int n) {
        sent += n;
    }

    /**
     * Counts bytes received.
     */
    public static synchronized void addReceived(int n) {
        received += n;
    }
}
