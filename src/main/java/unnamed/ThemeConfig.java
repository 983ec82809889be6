package unnamed;

import i.C;

import java.util.Hashtable;

/**
 * The integer settings of one forum theme.
 */
public final class ThemeConfig implements C {

    private final Hashtable values = new Hashtable();

    /**
     * Returns the value kept under the given key, or 0 when it is unset.
     */
    public int getIntValue(int key) {
        Integer value = (Integer)values.get(new Integer(key));
        return (value == null) ? 0 : value.intValue();
    }

    /**
     * Keeps a value under the given key.
     */
    public void setIntValue(int key, int value) {
        values.put(new Integer(key), new Integer(value));
    }
}
