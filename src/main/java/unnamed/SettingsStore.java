package unnamed;

import i.C;

import java.util.Hashtable;

/**
 * The settings of each theme, kept for the run.
 */
public final class SettingsStore {

    private static final Hashtable configs = new Hashtable();

    /**
     * Returns the settings of the named theme, made on first use.
     */
    public static synchronized C get(String name) {
        C config = (C)configs.get(name);
        if (config == null) {
            config = new ThemeConfig();
            configs.put(name, config);
        }
        return config;
    }
}
