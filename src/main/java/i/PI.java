package i;

/**
 * A plug-in's requests to the program that hosts it.
 */
public interface PI {

    /**
     * Carries out the request with the given code and arguments.
     */
    Object request(int code, Object[] args, Object from);
}
