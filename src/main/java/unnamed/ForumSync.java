/*
 * Keeps one forum thread's sync settings and runs each poll of the forum server. The three arrays
 * hold the settings: they are saved by writeState, restored by the stream constructor, and changed
 * by setOptions. syncWithServer cancels any pending timer and sends an HTTP GET with the outgoing
 * message and the current position. It then turns the line-based reply into forum messages through
 * PlgForum and calls scheduleNext. scheduleNext arms a new timer through scheduleRefresh only when
 * flags 0 and 1 are both set, which is what lets polling repeat.
 */
package unnamed;

import i.C;
import i.PlgForum;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Holds the state information for a forum synchronization process.
 */
public final class ForumSync {

    /**
     * Five switches in the order setOptions writes them (h, auto, adaptive, noUnsent, startHere);
     * only indexes 0 and 1 are read here, and both must be true for scheduleNext to re-arm the
     * timer.
     */
    public boolean[] flags;
    /**
     * Index 0 is the poll delay in minutes, 1 the server's last poll value sent back as "last", 2
     * the "first" value taken from a ---first--- block, and 3 the requested message count.
     */
    public int[] params;
    /**
     * Index 0 is the theme key used for settings and the URL; indexes 1 and 2 are the thread's
     * header name and text.
     */
    public String[] strings;
    /**
     * Set once a header message has been posted, so later polls neither post nor skip it again.
     */
    public boolean headerSent;
    /**
     * The pending refresh task; it is kept so cancelTimer can stop it before a new poll or
     * reschedule.
     */
    public TimerTask timer;
    /**
     * Progress marker put into the "Unknown err" messages, so a failure report shows the last step
     * reached; 90 means a refresh is scheduled.
     */
    public int state;
    private final PlgForum forum;

    /**
     * Initializes a forum synchronization record with default values.
     */
    public ForumSync(PlgForum forum) {
        this.forum = forum;
        // The defaults match setOptions order, so only startHere starts out true.
        flags = new boolean[] { false, false, false, false, true };
        params = new int[] { 1, 0, 0, 50 }; // delay in minutes, last, first, count
        strings = new String[] { "100", "", "" };
        headerSent = false;
    }

    /**
     * Restores a forum synchronization record from persistent storage.
     */
    public ForumSync(PlgForum forum, DataInputStream stream)
            throws IOException {
        this.forum = forum;
        // Defaults are set first because readState replaces only as many entries as the stream
        // holds, so a shorter saved record keeps the remaining defaults.
        flags = new boolean[] { false, false, false, false, true };
        params = new int[] { 1, 0, 0, 50 }; // delay in minutes, last, first, count
        strings = new String[] { "100", "", "" };
        headerSent = false;

        readState(stream);
    }

    /**
     * Reads the state of this object from persistent storage.
     */
    private void readState(DataInputStream stream)
            throws IOException {
        // The leading int is written as 0 by writeState and has no meaning on read.
        stream.readInt();       // *not used*
        // Each array is stored as a short count followed by its values, so records from older
        // versions with fewer entries still load.
        int x = stream.readShort();
        for (int i = 0; i < x; ++i) {
            if (i < flags.length) {
                flags[i] = stream.readBoolean();
            }
        }
        x = stream.readShort();
        for (int i = 0; i < x; ++i) {
            if (i < params.length) {
                params[i] = stream.readInt();
            }
        }
        x = stream.readShort();
        for (int i = 0; i < x; ++i) {
            if (i < strings.length) {
                strings[i] = stream.readUTF();
            }
        }
    }

    /**
     * Writes the state of this object to persistent storage.
     */
    public final void writeState(DataOutputStream stream)
            throws IOException {
        // The layout must match readState: an int placeholder, then count-prefixed booleans, ints
        // and UTF strings, in that order.
        stream.writeInt(0);         // *not used*
        stream.writeShort(flags.length);
        for (int i = 0; i < flags.length; ++i) {
            stream.writeBoolean(flags[i]);
        }
        stream.writeShort(params.length);
        for (int i = 0; i < params.length; ++i) {
            stream.writeInt(params[i]);
        }
        stream.writeShort(strings.length);
        for (int i = 0; i < strings.length; ++i) {
            stream.writeUTF(strings[i]);
        }
    }

    /**
     * Schedules the next synchronization attempt.
     */
    public final void scheduleRefresh(int delay) {
        // The delay is in milliseconds; for example 180000 is logged as "3min" when option 1 is
        // on.
        Object[] args = new Object[] { strings[0], "" };
        Object[] timerArgs = new Object[] { new Long(delay), new Long(0L), args };
        cancelTimer();
        if (PlgForum.getOptions(forum)[1]) {
            PlgForum.addMessage(forum, this, "AutoREQ", "time: " +
                (delay / 60 / 1000) + "min", "", 0L, true, true, 16, 0, false);
        }
        // State is set before the request so a failure report can show the scheduling step.
        state = 90;
        // Request 31 returns the task, which is kept so a later cancelTimer or poll can stop it.
        timer = (TimerTask)forum.request(31, timerArgs, null);
    }

    /**
     * Cancels any timer event pending for this forum.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Sets the synchronization options for a forum.
     */
    private ForumSync setOptions(String theme, boolean h, boolean auto,
            boolean adaptive,
            boolean noUnsent,
            boolean startHere,
            int delay) {
        strings[0] = theme;
        params[0] = delay;
        flags[0] = h;
        flags[1] = auto;
        flags[2] = adaptive;
        flags[3] = noUnsent;
        flags[4] = startHere;
        return this;
    }

    /**
     * Synchronizes with the server.
     */
    public final void syncWithServer(String sndMsg, boolean useRndFirst) {
        // The error count is read once before the request; scheduleNext uses this starting value,
        // not any count changed during the poll.
        String theme = strings[0];
        C themedata = SettingsStore.get(theme);
        int errors = themedata.getIntValue(67);
        int count = 0;

        try {
            if (sndMsg == null) {
                sndMsg = "";
            }

            HttpConnection c = null;
            InputStream stream = null;

            // State -1 covers the timer cancel, so a pending refresh cannot start a second poll
            // while this one runs.
            state = -1;
            cancelTimer();
            state = 0;
            String encoded;
            try {
                encoded = PlgForum.urlEncode(sndMsg);
                if (encoded == null) {
                    encoded = "";
                }
                String accountId = (String)forum.request(17, new Object[] { new Integer(-1) }, null);
                // The account id from request 17 becomes the user name only when none has been
                // set.
                if ("".equals(forum.userId)) {
                    forum.userId = accountId;
                }
                state = 1;
                int uid = 0;
                try {
                    // The numeric id feeds the token arithmetic below; for example uid 1000 gives
                    // soid 1, sub 8 and aid 9 + 657586*8 = 5260697.
                    uid = Integer.parseInt(accountId);
                } catch (Exception e) {
                    // non-numeric id: keep 0
                }
                // Client id and password token derived from the user id and the time
                int rnd = (int)(System.currentTimeMillis() % 31L) + 1;
                // With rnd 5 and rnd2 10, uid 1000 gives (1015 % 63) = 7 and 7 + 63*(1 + 1110) =
                // 70000, so pwdh = 5 + 31*70000 = 2170005.
                int soid = uid % 111;
                int sub = 15 - (soid * 7) % 13;
                int aid = (uid / 111) + (657586 * sub);
                int rnd2 = (int)(System.currentTimeMillis() % 40L) + 1;
                int pwdh = rnd + 31 * (((uid + rnd + rnd2) % 63)
                        + 63 * (soid + 111 * rnd2));
                state = 2;

                if (!ThemeCache.themes.containsKey(theme)) {
                    ThemeCache.add(themedata, theme);
                }

                // The user name and message are URL-encoded before they are added; last, count and
                // first come from params and carry the reading position between polls.
                String conn = PlgForum.getServerUrl(forum) + "forum/book.php"
                        + "?theme=" + theme
                        + "&name=" + PlgForum.urlEncode(forum.userId);
                conn += "&last=" + params[1]
                        + "&msg=" + encoded
                        + "&count=" + params[3]
                        + "&cid=" + aid + "&pwd=" + pwdh
                        + "&first=" + params[2];
                // Device info is attached to one request only and the flag is then cleared.
                if (PlgForum.isInfoRequested(forum)) {
                    conn += "&info=" + PlgForum.urlEncode(InfoKeys.deviceInfo);
                    PlgForum.setInfoRequested(forum, false);
                }
                state = 3;
                state = 80;
                if (PlgForum.getOptions(forum)[1]) {
                    PlgForum.addMessage(forum, this, "Req", "<req>",
                            "", 0L, true, true, 16, 0, false);
                }
                state = 4;
                // READ_WRITE is used because an output stream is opened before reading.
                c = (HttpConnection)Connector.open(conn, Connector.READ_WRITE, false);
                state = 5;
                c.setRequestMethod(HttpConnection.GET);
                c.setRequestProperty("Connection", "5_");
                state = 6;
                OutputStream outStream = c.openOutputStream();
                state = 7;
                // An empty body is written; sent traffic is estimated as URL length plus 50 bytes.
                outStream.write(new byte[0]);
                TrafficCounter.addSent(conn.length() + 50);
                PlgForum.addTraffic(forum, conn.length() + 50);
                state = 8;
                outStream.close();
                state = 9;
                stream = c.openInputStream();
                state = 10;
                // The status is checked after the input stream is open. When it is not OK, an
                // error is logged, the unsent text is shown, and the next poll is scheduled with
                // zero messages.
                int responseCode = c.getResponseCode();
                if (responseCode != HttpConnection.HTTP_OK) {
                    ((ThemeConfig)themedata).setIntValue(69, themedata.getIntValue(67) + 1);
                    PlgForum.addMessage(forum, this, "Error", "No connection! Error:" + responseCode,
                            "", PlgForum.now(), true, true, 16, 0, false);
                    if (!sndMsg.equals("")) {
                        PlgForum.addMessage(forum, this, "Error, No send:",
                                sndMsg, "", PlgForum.now(), true, true, 16,
                                0, false);
                    }
                    scheduleNext(useRndFirst, errors, 0);
                    return;
                }

                state = 11;

                // The buffer grows with the bytes actually received
                byte[] buffer = new byte[1024];

                int read = 0;
                int index = 0;
                state = 12;

                while (true) {
                    // read() is called before the bounds test, so when the buffer is full one byte
                    // has already been consumed; it is stored after the buffer doubles. For
                    // example, 1500 bytes fill 1024, the buffer grows to 2048 and reading stops at
                    // index 1500.
                    while (((read = stream.read()) != -1) && (index < buffer.length)) {
                        state = 13;
                        buffer[index++] = (byte)read;
                    }
                    if (index != buffer.length) {
                        break;
                    }
                    // Buffer is full: double it and keep the byte already read
                    state = 14;
                    byte[] data = new byte[buffer.length + buffer.length];
                    System.arraycopy(buffer, 0, data, 0, buffer.length);
                    buffer = data;
                    if (read != -1) {
                        buffer[index++] = (byte)read;
                    }
                    state = 15;
                    state = 16;
                }

                TrafficCounter.addReceived(index + 20);
                PlgForum.addTraffic(forum, index + 20);
                // Trimming to the bytes received keeps the UTF-8 decode from seeing unused zero
                // bytes.
                byte[] received = new byte[index];
                System.arraycopy(buffer, 0, received, 0, index);
                buffer = received;
                state = 17;
                String d = null;
                try {
                    state = 18;
                    // If decoding fails, the sync is finished without rescheduling.
                    d = new String(buffer, "utf-8");
                    state = 19;
                } catch (Exception e) {
                    ((ThemeConfig)themedata).setIntValue(69, themedata.getIntValue(67) + 1);
                    PlgForum.addMessage(forum, this, "Error", "Encoding error!", "", PlgForum.now(),
                            true, true, 16, 0, false);
                    PlgForum.finishSync(forum, this, themedata, sndMsg, forum.userId);
                    return;
                }
                state = 20;
                String[] lines = PlgForum.split(d, "\n");
                state = 21;
                boolean errorState = false;
                int l = 0;
                // The reply is a list of sections, each a marker line followed by a fixed number
                // of lines; unknown lines are skipped, and a missing line throws and is caught
                // below.
                while (l < lines.length) {
                    state = 22;
                    String s = lines[l++];
                    state = 23;
                    if (s.equals("---info---")) {
                        state = 24;
                        count++;
                        ((ThemeConfig)themedata).setIntValue(69, themedata.getIntValue(67) + 1);
                        PlgForum.addMessage(forum, this, "Info:", lines[l++],
                                "", PlgForum.now(), true, true, 17, 0, true);
                        ((ThemeConfig)themedata).setIntValue(69, themedata.getIntValue(67) + 1);
                        state = 25;
                    } else if (s.equals("---error---")) {
                        state = 26;
                        ((ThemeConfig)themedata).setIntValue(69, themedata.getIntValue(67) + 1);
                        PlgForum.addMessage(forum, this, "Error:", lines[l++],
                                "", PlgForum.now(), true, true, 16, 0, false);
                        errorState = true;
                        state = 27;
                    } else if (s.equals("---start---")) {
                        state = 28;
                        // A start block holds an id, the server's poll value and a message count,
                        // then four lines per message: author, time offset, text and one decoded
                        // line that is ignored.
                        int id = Integer.parseInt(lines[l++]);
                        state = 29;
                        long lastPoll = Long.parseLong(lines[l++]);
                        state = 30;
                        params[1] = (int)lastPoll;
                        state = 31;
                        // Offset example: lastPoll 1000 read at local time 1500 gives 500; message
                        // offsets 10 and 5 add up to 10 and 15 and are shown at 510 and 515.
                        long clockOffset = PlgForum.now() - lastPoll;
                        int msgc = Integer.parseInt(lines[l++]);
                        state = 32;
                        long postTime = 0L;
                        count += msgc;
                        for (int i = 0; i < msgc; ++i) {
                            state = 33;
                            String author = PlgForum.toText(PlgForum.decode(lines[l++]));
                            state = 34;
                            long time = Long.parseLong(lines[l++]);
                            state = 35;
                            // message times are sent as offsets from the previous one
                            postTime += time;
                            state = 36;
                            String text = PlgForum.toText(PlgForum.decode(lines[l++]));
                            state = 37;
                            PlgForum.decode(lines[l++]);
                            state = 38;
                            ((ThemeConfig)themedata).setIntValue(67, themedata.getIntValue(67) + 1);
                            PlgForum.addMessage(forum, this, author, text, "",
                                    postTime + clockOffset, true, true, 20, 0, true);
                            state = 39;
                        }
                        state = 40;
                        PlgForum.refresh(forum);
                        state = 41;
                    } else if (s.equals("---first---")) {
                        state = 42;
                        // The server's name is used only when no header name is stored; the text
                        // always replaces it.
                        String name = PlgForum.toText(PlgForum.decode(lines[l++]));
                        if (strings[1].equals("")) {
                            strings[1] = name;
                        }
                        state = 43;
                        strings[2] = PlgForum.toText(PlgForum.decode(lines[l++]));
                        state = 44;
                        params[2] = Integer.parseInt(lines[l++]);
                        state = 45;
                        // The fourth line of a first block is skipped.
                        l++;
                        ((ThemeConfig)themedata).setIntValue(69, themedata.getIntValue(67) + 1);
                        PlgForum.addMessage(forum, this, strings[1], strings[2], "", 0L, true, true,
                                17, 0, false);
                        headerSent = true;
                        state = 46;
                        PlgForum.refresh(forum);
                        state = 47;
                    }
                }
                // A header is posted even when the reply had no first block, using the stored
                // strings.
                if (!headerSent) {
                    state = 48;
                    ((ThemeConfig)themedata).setIntValue(69, themedata.getIntValue(67) + 1);
                    PlgForum.addMessage(forum, this, strings[1], strings[2], "", 0L, true, true,
                            17, 0, false);
                    headerSent = true;
                    state = 49;
                }
                // After a server error, finishSync is skipped but the next poll is still scheduled
                // below.
                if (!errorState) {
                    PlgForum.finishSync(forum, this, themedata, sndMsg, forum.userId);
                }
            } catch (Exception e) {
                // Any parse or I/O failure still schedules the next poll, then reports the state
                // reached and finishes the sync.
                scheduleNext(useRndFirst, errors, count);
                e.printStackTrace();
                ((ThemeConfig)themedata).setIntValue(69, themedata.getIntValue(67) + 1);
                PlgForum.addMessage(forum, this, "Error",
                        "Unknown err1: [" + state + "]" + e.getClass(),
                        "", 0L, true, true, 16, 0, false);
                PlgForum.finishSync(forum, this, themedata, sndMsg, forum.userId);
                return;
            } finally {
                try {
                    // The stream and connection are closed on every exit, including the early
                    // returns.
                    if (stream != null) {
                        stream.close();
                    }
                    if (c != null) {
                        c.close();
                    }
                } catch (IOException e) {
                    // nothing more can be released
                }
            }
            state = 50;
            scheduleNext(useRndFirst, errors, count);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            PlgForum.addMessage(forum, this, "Error",
                    "Unknown err2: [" + state + "]" + e.getClass(), "", 0L, true, true, 16, 0,
                    false);
            return;
        }
    }

    /**
     * Schedules the next synchronization attempt.
     */
    private void scheduleNext(boolean useRndFirst, int errors, int count) {
        // Polling continues only when both switches are on; a zero delay is raised to one minute.
        if (flags[1] && flags[0]) {
            if (params[0] == 0) {
                params[0] = 1;
            }
            int time = params[0] * 60 * 1000;
            // With useRndFirst and a 2-minute delay, an empty poll waits 600000 ms, a poll with
            // messages and no prior errors waits 360000 ms, and otherwise 120000 ms.
            if (useRndFirst && (count == 0)) {
                time = params[0] * 5 * 60 * 1000;
            }
            if (useRndFirst && (count > 0) && (errors == 0)) {
                time = params[0] * 3 * 60 * 1000;
            }
            scheduleRefresh(time);
        }
    }

    /**
     * Sets the synchronization options of the given forum synchronization.
     */
    public static ForumSync setOptions(ForumSync sync, String theme,
            boolean h, boolean auto,
            boolean adaptive,
            boolean noUnsent,
            boolean startHere,
            int delay) {
        // Delegates to the private setter and returns the same instance so the caller can chain or
        // store it.
        return sync.setOptions(theme,
                h, auto,
                adaptive,
                noUnsent,
                startHere,
                delay);
    }
}
