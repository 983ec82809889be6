package unnamed;

/**
 * A packet that breaks the protocol.
 */
public final class ProtocolException extends Exception {

    /**
     * Creates the exception for the place, code and detail of the fault.
     */
    public ProtocolException(String where, int code, int detail) {
        super(where + ": error " + code + "." + detail);
    }
}
