package i;

/**
 * Integer settings, read by key.
 */
public interface C {

    /**
     * Returns the value kept under the given key.
     */
    int getIntValue(int key);
}
