package unnamed;

import i.C;

import java.util.Hashtable;

/**
 * The themes synchronized in this run, with their settings.
 */
public final class ThemeCache {

    public static final Hashtable themes = new Hashtable();

    /**
     * Adds a theme with its settings.
     */
    public static void add(C data, String theme) {
        themes.put(theme, data);
    }
}
