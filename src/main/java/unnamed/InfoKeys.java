package unnamed;

/**
 * The device information sent with the first synchronization of a run.
 */
public final class InfoKeys {

    public static final String deviceInfo =
            System.getProperty("microedition.platform") + ";"
            + System.getProperty("microedition.configuration") + ";"
            + System.getProperty("microedition.profiles") + ";"
            + System.getProperty("microedition.locale");
}
