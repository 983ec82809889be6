/*
 * Runs the forum plug-in of a MIDlet. The constructor restores a ForumSync from record 1 of the
 * store "forum", or makes a new one when that fails, then shows the Forum form and starts a first
 * sync. The message box, Refresh and the Options form each end by starting a sync on a new thread,
 * while host request 31 schedules one on the Timer. The static methods take the plug-in as an
 * argument and expose its form, server URL, flags and counters, along with encoding, splitting and
 * saving state.
 */
package i;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ForumSync;

/**
 * The forum plug-in: shows a theme's posts and synchronizes them with the server.
 */
public final class PlgForum implements PI, CommandListener {

    public String userId = "";
    public ForumSync sync;
    final Form form = new Form("Forum");
    final Command send = new Command("Send", Command.SCREEN, 1);
    final Command refresh = new Command("Refresh", Command.SCREEN, 2);
    final Command options = new Command("Options", Command.SCREEN, 3);
    final Command exit = new Command("Exit", Command.EXIT, 4);
    final Command ok = new Command("OK", Command.OK, 1);
    private final MIDlet midlet;
    private final String server;
    private final String user;
    /**
     * Index 1 holds the "Show requests" choice; getOptions hands out this same array, so later
     * changes are seen through it.
     */
    private final boolean[] flags = new boolean[2];
    private final Timer timer = new Timer();
    /**
     * Starts true: the device information has yet to be sent.
     */
    private boolean infoRequested = true;
    private long traffic;

    /**
     * Restores the saved synchronization, shows the Forum screen and syncs once.
     */
    public PlgForum(MIDlet midlet) {
        this.midlet = midlet;
        // Both come from the application descriptor; getAppProperty gives null for a missing key.
        server = midlet.getAppProperty("Forum-Server");
        user = midlet.getAppProperty("Forum-User");
        try {
            // Opening with false throws when the store does not exist; that or any other failure
            // here leads to a new ForumSync.
            RecordStore store = RecordStore.openRecordStore("forum", false);
            byte[] state = store.getRecord(1);
            store.closeRecordStore();
            sync = new ForumSync(this, new DataInputStream(new ByteArrayInputStream(state)));
        } catch (Exception e) {
            sync = new ForumSync(this);
        }
        form.addCommand(send);
        form.addCommand(refresh);
        form.addCommand(options);
        form.addCommand(exit);
        form.setCommandListener(this);
        // The form is shown first; the sync runs on its own thread, so the constructor returns
        // without waiting for the server.
        refresh(this);
        startSync("");
    }

    /**
     * Carries out the commands of the Forum screen, the message box and the options.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == send) {
            // Its OK comes back to this method as the TextBox branch.
            show(new TextBox("Send", "", 1000, TextField.ANY));
        } else if (c == options) {
            // Items go in a fixed order (theme field 0, flags group 1, delay field 2), which the
            // options branch below reads back by index.
            Form f = new Form("Options");
            f.append(new TextField("Theme", sync.strings[0], 100, TextField.ANY));
            ChoiceGroup g = new ChoiceGroup("Flags", Choice.MULTIPLE, new String[] { "h", "auto",
                "adaptive", "noUnsent", "startHere", "Show requests" }, null);
            // Choices 0 to 4 mirror sync.flags[0..4]; choice 5 is the plug-in's own flags[1].
            for (int i = 0; i < 5; ++i) {
                g.setSelectedIndex(i, sync.flags[i]);
            }
            g.setSelectedIndex(5, flags[1]);
            f.append(g);
            f.append(new TextField("Delay (min)", "" + sync.params[0], 6, TextField.NUMERIC));
            show(f);
        } else if (c == exit) {
            midlet.notifyDestroyed();
        } else if (d instanceof TextBox) {
            refresh(this);
            startSync(((TextBox)d).getString());
        } else if (d != form) {
            Form f = (Form)d;
            ChoiceGroup g = (ChoiceGroup)f.get(1);
            String delay = ((TextField)f.get(2)).getString();
            flags[1] = g.isSelected(5);
            // An empty delay field gives 0, since Integer.parseInt("") would throw.
            ForumSync.setOptions(sync, ((TextField)f.get(0)).getString(), g.isSelected(0),
                    g.isSelected(1), g.isSelected(2), g.isSelected(3), g.isSelected(4),
                    delay.length() == 0 ? 0 : Integer.parseInt(delay));
            finishSync(this, sync, null, "", userId);
            refresh(this);
            startSync("");
        } else {
            startSync("");
        }
    }

    /**
     * Shows a screen with an OK command that this plug-in answers.
     */
    private void show(Displayable d) {
        d.addCommand(ok);
        d.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(d);
    }

    /**
     * Synchronizes with the server on a thread of its own.
     */
    private void startSync(final String message) {
        new Thread() {
            public void run() {
                // A sync started by the user passes false, where the timed sync of request 31
                // passes the adaptive choice, sync.flags[2].
                sync.syncWithServer(message, false);
            }
        }.start();
    }

    /**
     * Answers the account number (17) and schedules a synchronization (31).
     */
    public Object request(int code, Object[] args, Object from) {
        if (code == 17) {
            return user;
        } else if (code == 31) {
            // args[2] must be an Object[] whose element 1 is the message; args[0] is a Long delay
            // in milliseconds, as Timer.schedule takes it.
            final String message = (String)((Object[])args[2])[1];
            TimerTask task = new TimerTask() {
                public void run() {
                    sync.syncWithServer(message, sync.flags[2]);
                }
            };
            timer.schedule(task, ((Long)args[0]).longValue());
            // The task goes back to the caller, which can cancel it; codes other than 17 and 31
            // get null.
            return task;
        }
        return null;
    }

    /**
     * Returns the plug-in's options; index 1 shows the requests.
     */
    public static boolean[] getOptions(PlgForum f) {
        return f.flags;
    }

    /**
     * Appends a message to the Forum screen, labelled with its time (seconds since 1970,
     * none when 0) and author; the remaining arguments are display hints of the host.
     */
    public static void addMessage(PlgForum f, ForumSync sync, String from, String text,
            String extra, long time, boolean hint1, boolean hint2, int type, int hint3,
            boolean hint4) {
        if (time != 0) {
            Calendar calendar = Calendar.getInstance();
            // time is in seconds, so it is scaled to milliseconds; the calendar uses the default
            // time zone.
            calendar.setTime(new Date(time * 1000));
            int minute = calendar.get(Calendar.MINUTE);
            // The hour is not padded but the minute is: hour 9, minute 5 gives "9:05 Bob".
            from = calendar.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute
                    + " " + from;
        }
        // Only from, text and time affect the item; the other arguments are not read here.
        f.form.append(new StringItem(from, text));
    }

    /**
     * Shows the Forum screen.
     */
    public static void refresh(PlgForum f) {
        Display.getDisplay(f.midlet).setCurrent(f.form);
    }

    /**
     * Returns the time in seconds since 1970.
     */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Percent-encodes the UTF-8 bytes of a string.
     */
    public static String urlEncode(String s) throws UnsupportedEncodingException {
        byte[] x = s.getBytes("UTF-8");
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < x.length; ++i) {
            // Java bytes are signed; masking gives 0 to 255, e.g. -61 becomes 0xC3.
            int b = x[i] & 0xFF;
            // Letters, digits and -_.~ pass unchanged; everything else, space included, becomes
            // %XX in upper-case hex.
            if (((b >= 'a') && (b <= 'z')) || ((b >= 'A') && (b <= 'Z'))
                    || ((b >= '0') && (b <= '9')) || ("-_.~".indexOf(b) >= 0)) {
                result.append((char)b);
            } else {
                // High nibble, then low nibble: ',' (0x2C) gives "%2C", and "ü" (UTF-8 C3 BC)
                // gives "%C3%BC".
                result.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                        .append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return result.toString();
    }

    /**
     * Reverses the percent-encoding ('+' is a space) to bytes.
     */
    public static byte[] decode(String s) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '%') {
                // The two characters after '%' are read as hex; if fewer than two are left, or
                // they are not hex, this throws.
                result.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Other chars keep only their low 8 bits, so only ASCII comes through unchanged;
                // "Sch%C3%B6n" gives bytes that toText turns into "Schön".
                result.write((c == '+') ? ' ' : c);
            }
        }
        return result.toByteArray();
    }

    /**
     * Converts UTF-8 bytes to a string.
     */
    public static String toText(byte[] x) throws UnsupportedEncodingException {
        return new String(x, "UTF-8");
    }

    /**
     * Splits a string at each separator.
     */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int start = 0;
        // sep must not be empty: an empty one is found again at start, and the loop never ends.
        for (int end; (end = s.indexOf(sep, start)) >= 0; start = end + sep.length()) {
            parts.addElement(s.substring(start, end));
        }
        // The tail after the last separator is always added, so "a,,b" gives "a", "", "b" and "a,"
        // gives "a", "".
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Returns the server's base URL.
     */
    public static String getServerUrl(PlgForum f) {
        return f.server;
    }

    /**
     * Tells whether the device information is still to be sent.
     */
    public static boolean isInfoRequested(PlgForum f) {
        return f.infoRequested;
    }

    /**
     * Sets whether the device information is still to be sent.
     */
    public static void setInfoRequested(PlgForum f, boolean requested) {
        f.infoRequested = requested;
    }

    /**
     * Counts bytes sent or received.
     */
    public static void addTraffic(PlgForum f, int n) {
        f.traffic += n;
    }

    /**
     * Saves the synchronization's state to the record store "forum".
     */
    public static void finishSync(PlgForum f, ForumSync sync, C data, String msg,
            String userId) {
        try {
            // The state is built in memory first, so a failing writeState leaves the saved record
            // untouched.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            sync.writeState(new DataOutputStream(bytes));
            byte[] state = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("forum", true);
            // The first save in a new store adds record 1, which the constructor reads; later
            // saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(state, 0, state.length);
            } else {
                store.setRecord(1, state, 0, state.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Failures appear on the form as an untimed "Error" message instead of being thrown.
            addMessage(f, sync, "Error", "Not saved: " + e, "", 0L, true, true, 16, 0, false);
        }
    }
}
