/*
 * Runs the real ForumMIDlet in MicroEmulator's headless runner against a local HttpServer, whose
 * /forum/book.php handler records each raw query in queries and replies with the text in answer.
 * Each test sets answer, creates a PlgForum, waits until sync.state reaches 50, then checks the
 * form's StringItems and the queries sent. The store "forum" is deleted before every test, so each
 * PlgForum starts without saved state unless a test creates two in a row. The server thread and
 * the test thread share answer, released and queries.
 */
package i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The forum's jobs, run in the real MIDlet against a small HTTP server of the test's own.
 */
public class ForumTest {

    /**
     * Reply lines as the tests use them: "---start---", post total, server time and post count,
     * then for each post its name, its time since the previous post, its encoded text and "-".
     */
    private static volatile String answer = "---start---\n1\n0\n0\n";
    /**
     * Set once the server can no longer write, that is, once the client has closed the connection.
     */
    private static volatile boolean released;
    private static final List<String> queries = new Vector<String>();
    private static MIDlet midlet;
    private final long now = PlgForum.now();
    /**
     * now rounded down to a whole minute, e.g. 130 s gives 120.
     */
    private final long minute = now / 60 * 60;

    @BeforeClass
    public static void startMidlet() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/forum/book.php", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = (answer == null) ? new byte[0] : answer.getBytes("UTF-8");
            // With a null answer the status is 500 and the length 0, which HttpServer takes as
            // chunked, so the loop can keep sending spaces until the client closes and the write
            // fails.
            exchange.sendResponseHeaders((answer == null) ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                while (answer == null) { // a failed answer lasts until the client lets it go
                    out.write(' ');
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                released = true;
            }
        });
        server.start();
        File jad = File.createTempFile("forum", ".jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Forum, , unnamed.ForumMIDlet\nMIDlet-Name: Forum\n"
                    + "MIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\nForum-Server: http://localhost:"
                    + server.getAddress().getPort() + "/\nForum-User: 42\n");
        }
        // Record stores are kept in memory, and the system class loader lets the test share
        // classes and statics with the MIDlet.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "unnamed.ForumMIDlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        // startApp's own PlgForum saves the store after its first sync; waiting keeps that sync
        // out of the first test.
        await(ForumTest::saved);
    }

    @Before
    public void forget() throws Exception {
        // deleteRecordStore throws for a store that does not exist, hence the check.
        if (saved()) {
            RecordStore.deleteRecordStore("forum");
        }
        queries.clear();
    }

    @Test
    public void syncShowsHeaderAndPostsThenRefreshFetchesWhatIsNew() throws Exception {
        PlgForum forum = start("---first---\nAlice\nWelcome+all\n7\n-\n---start---\n9\n" + now
                + "\n2\nBob\n" + (minute - 3600) + "\nHi\n-\nCarol\n60\nSch%C3%B6n\n-\n");
        assertItem(forum, 0, "Alice", "Welcome all");
        assertItem(forum, 1, time(minute - 3600) + " Bob", "Hi");
        assertItem(forum, 2, time(minute - 3540) + " Carol", "Schön");
        // With no options set, theme is 100 and count 50; name is Forum-User 42 from the
        // descriptor.
        assertTrue(queries.get(0).startsWith("theme=100&name=42&last=0&msg=&count=50&cid="));
        assertTrue(queries.get(0).contains("&first=0&info="));

        answer = "---start---\n9\n" + (now + 60) + "\n1\nDan\n" + now + "\nNew\n-\n";
        sync(forum, forum.refresh, forum.form);
        assertEquals(4, forum.form.size());
        // The server time of the last reply comes back as last=, and the 7 after the first post as
        // first=; the second query has no info=.
        assertTrue(queries.get(1).contains("&last=" + now + "&"));
        assertTrue(queries.get(1).endsWith("&first=7"));
    }

    @Test
    public void errorLineIsShownAndNothingSaved() throws Exception {
        PlgForum forum = start("---error---\nUnknown theme\n");
        // The label is a pattern because an error message carries the current time.
        assertItem(forum, 0, "\\d+:\\d\\d Error:", "Unknown theme");
        assertFalse(saved());
    }

    @Test
    public void noticeIsShown() throws Exception {
        PlgForum forum = start("---info---\nServer moves tonight\n---start---\n1\n" + now + "\n0\n");
        assertItem(forum, 0, "\\d+:\\d\\d Info:", "Server moves tonight");
    }

    @Test
    public void failedConnectionIsShownAndClosed() throws Exception {
        released = false;
        answer = null;
        PlgForum forum = new PlgForum(midlet);
        await(ForumTest::saved);
        // The failed connection is shown and the state is still saved; the client must then close
        // the endless body.
        assertTrue(((StringItem)forum.form.get(0)).getText().startsWith("Unknown err1"));
        await(() -> released);
    }

    @Test
    public void restartRestoresSavedState() throws Exception {
        start("---first---\nAlice\nWelcome\n7\n-\n---start---\n9\n" + now + "\n0\n");
        PlgForum again = start("---start---\n9\n" + now + "\n0\n");
        assertItem(again, 0, "Alice", "Welcome");
        // The second plug-in reads the first one's saved state (Alice's post, last= and first=7)
        // and sends the same device info again.
        assertTrue(queries.get(1).contains("&last=" + now + "&"));
        assertTrue(queries.get(1).endsWith("&first=7&info=" + queries.get(0).split("&info=")[1]));
    }

    @Test
    public void sendPostsTheTypedTextEncoded() throws Exception {
        PlgForum forum = start("---start---\n1\n" + now + "\n0\n");
        forum.commandAction(forum.send, forum.form);
        TextBox box = (TextBox)shown(forum);
        box.setString("Grüße, мир!");
        answer = "---start---\n1\n" + now + "\n1\n42\n" + minute
                + "\nGr%C3%BC%C3%9Fe%2C+%D0%BC%D0%B8%D1%80%21\n-\n";
        sync(forum, forum.ok, box);
        assertTrue(queries.get(1).contains("&msg=Gr%C3%BC%C3%9Fe%2C%20%D0%BC%D0%B8%D1%80%21&"));
        assertItem(forum, 1, time(minute) + " 42", "Grüße, мир!");
        assertSame(forum.form, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void optionsScheduleTheNextSyncWithAdaptiveDelays() throws Exception {
        PlgForum forum = start("---start---\n1\n" + now + "\n0\n");
        forum.commandAction(forum.options, forum.form);
        Form options = (Form)shown(forum);
        ((TextField)options.get(0)).setString("200");
        ((ChoiceGroup)options.get(1)).setSelectedFlags(
                new boolean[] { true, true, true, false, true, true });
        ((TextField)options.get(2)).setString("2");
        sync(forum, forum.ok, options);
        // sync.timer is set once the next sync is scheduled.
        await(() -> forum.sync.timer != null);
        assertTrue(queries.get(1).startsWith("theme=200&"));
        assertTrue(saved());
        int n = forum.form.size();
        // With Show requests on, each sync adds a "Req" item and then an "AutoREQ" item with the
        // next delay.
        assertItem(forum, n - 2, "Req", "<req>");
        assertItem(forum, n - 1, "AutoREQ", "time: 2min");

        answer = "---start---\n1\n" + now + "\n1\nBob\n" + minute + "\nHi\n-\n";
        // Running the task here runs the next sync on this thread; over two runs the delay grows
        // from 2 to 6 to 10 minutes.
        forum.sync.timer.run();
        assertEquals(3, queries.size());
        assertItem(forum, n, "Req", "<req>");
        assertItem(forum, n + 1, time(minute) + " Bob", "Hi");
        assertItem(forum, n + 2, "AutoREQ", "time: 6min");

        answer = "---start---\n1\n" + now + "\n0\n";
        forum.sync.timer.run();
        assertItem(forum, n + 4, "AutoREQ", "time: 10min");
    }

    /**
     * Starts the plug-in as the MIDlet does, and waits for its first sync.
     */
    private static PlgForum start(String reply) throws InterruptedException {
        answer = reply;
        PlgForum forum = new PlgForum(midlet);
        await(() -> forum.sync.state >= 50);
        return forum;
    }

    /**
     * Gives a command and waits for the sync it starts.
     */
    private static void sync(PlgForum forum, Command c, Displayable d)
            throws InterruptedException {
        // Resetting state keeps the wait below from passing on the previous sync's 50.
        forum.sync.state = 0;
        forum.commandAction(c, d);
        await(() -> forum.sync.state >= 50);
    }

    /**
     * Waits for the screen that a command opens over the Forum screen.
     */
    private static Displayable shown(PlgForum forum) throws InterruptedException {
        Displayable[] current = new Displayable[1];
        await(() -> (current[0] = Display.getDisplay(midlet).getCurrent()) != null
                && current[0] != forum.form);
        return current[0];
    }

    private static boolean saved() {
        String[] stores = RecordStore.listRecordStores();
        return (stores != null) && Arrays.asList(stores).contains("forum");
    }

    private static String time(long seconds) {
        // Unpadded hour and two-digit minute, as addMessage writes them.
        return new SimpleDateFormat("H:mm").format(new Date(seconds * 1000));
    }

    /**
     * Asserts the label (a pattern) and text of a message on the Forum screen.
     */
    private static void assertItem(PlgForum forum, int index, String label, String text) {
        StringItem item = (StringItem)forum.form.get(index);
        // The label is matched as a regular expression; plain names match only themselves.
        assertTrue(item.getLabel(), item.getLabel().matches(label));
        assertEquals(text, item.getText());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
