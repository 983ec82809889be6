package unnamed;

import i.PlgForum;

import javax.microedition.midlet.MIDlet;

/**
 * The start: the MIDlet that hosts the forum plug-in.
 */
public final class ForumMIDlet extends MIDlet {

    private PlgForum forum;

    /**
     * Creates the forum plug-in once.
     */
    protected void startApp() {
        if (forum == null) {
            forum = new PlgForum(this);
        }
    }

    /**
     * Does nothing.
     */
    protected void pauseApp() {}

    /**
     * Does nothing.
     */
    protected void destroyApp(boolean unconditional) {}
}
