/*
 * Shared static helpers that the test classes use to run and drive the MIDlet. start reserves a
 * free port and can launch Gate.java as a separate Java process. It then writes a temporary JAD
 * that points at that port and boots the MIDlet headlessly in MicroEmulator. Later, current,
 * waitFor, press and select read and fire screens, and each one settles the display's event queue
 * first, so setCurrent calls that the MIDlet queued are done before anything is checked. post and
 * client speak the gate's HTTP protocol directly to play other users. start sets port and jad, and
 * launch, startGate and post depend on them, so start must run first.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import core.IMLoader;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in-process in MicroEmulator, as the host starts it, against the gate stand-in
 * on a free loopback port, and drives its screens by their commands.
 */
public class Emulator {

    /**
     * The running gate process. Each startGate replaces it. The shutdown hooks read this field
     * only when they run, so at exit they destroy the latest process.
     */
    static Process gate;
    static int port;
    /**
     * Path of the temporary JAD, kept so that launch can start the MIDlet again with the same
     * properties after the host has ended it.
     */
    static String jad;

    /** Starts the gate stand-in (when wanted) and the MIDlet with a JAD pointing at it. */
    static IMLoader start(boolean withGate) throws Exception {
        // Binding port 0 makes the OS pick a free port. The socket is closed at once so that the
        // gate process can bind the same number.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        if (withGate) {
            startGate();
        }
        File jad = File.createTempFile("test", ".jad");
        String text = new String(Files.readAllBytes(Paths.get("src/main/jad/IMLoader.jad")), "UTF-8");
        FileWriter out = new FileWriter(jad);
        out.write(text.replace("127.0.0.1:8080", "127.0.0.1:" + port));
        out.close();
        Emulator.jad = jad.getPath();
        // RMS in files under a home of the test's own, so that a second start finds it
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        return launch();
    }

    /** Starts the MIDlet as the host does. */
    static IMLoader launch() {
        // The system class loader makes the MIDlet run on the test's own classes, so
        // IMLoader.getInstance and the other static fields read by the tests are the ones the
        // MIDlet uses. RMS is kept as files under user.home.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "core.IMLoader", "--propertiesjad", jad});
        return IMLoader.getInstance();
    }

    static void startGate() throws Exception {
        // Runs Gate.java in source-file mode with the same JDK's launcher, passing the port. The
        // path is relative, so the tests must run from the project root, as with the JAD path.
        // inheritIO puts the gate's output in the test log.
        gate = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/gate/Gate.java", "" + port).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                gate.destroy();
            }
        });
        // Tries to connect up to 200 times, 100 ms apart, which is about 20 seconds. The first
        // connection that succeeds shows that the HttpServer is listening.
        for (int i = 0; i < 200; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        fail("gate did not start");
    }

    /** A second client of the gate: posts one packet as GateConnection does, returns the answer. */
    static String post(String action, String sid, String packet) throws Exception {
        // The URL is /gate, then the action, then ?id= and the sid. Gate takes the sid from the
        // id= query and treats a path ending in /register as a registration.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
            "http://127.0.0.1:" + port + "/gate" + action + "?id=" + sid).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // The body is a single writeUTF string, which is a two-byte length followed by modified
        // UTF-8. The answer is read back the same way, matching Gate.exchange.
        new java.io.DataOutputStream(http.getOutputStream()).writeUTF(packet);
        return new java.io.DataInputStream(http.getInputStream()).readUTF();
    }

    /** Registers a second client and logs it in to a transport; returns its session id. */
    static String client(char tr, String login, String password) throws Exception {
        String answer = post("/register", "", "Id ver(1)");
        // The answer to a registration begins "Id sid(xxxxxxxx)". For example, in "Id
        // sid(1a2b3c4d)\nTransp ..." the sid runs from index 3+4=7 up to the first ')' at 15,
        // giving "1a2b3c4d".
        String sid = answer.substring(answer.indexOf("sid(") + 4, answer.indexOf(')'));
        // The password is XORed with the sid and sent as hex, which Gate.decode undoes character
        // by character using the sid as the key.
        post("/session", sid, "Auth tr(" + tr + ") lgn(" + login + ") pwd("
            + MessageParser.toHex(MessageParser.xorWith(password, sid)) + ") enc(0) st(ONL)");
        return sid;
    }

    /** The screen shown once the screen changes queued so far are done, as a user sees it. */
    static Displayable current() throws InterruptedException {
        settle();
        return Display.getDisplay(IMLoader.getInstance()).getCurrent();
    }

    /** Waits until the host's event queue has handled what is in it now, e.g. a setCurrent. */
    static void settle() throws InterruptedException {
        if (IMLoader.getInstance() == null) {
            return; // Exit ended the MIDlet
        }
        // callSerially runs after the events already queued on the display, so when the latch
        // counts down, earlier setCurrent calls have been handled. The boolean from await is not
        // checked, so after 10 seconds the caller simply goes on.
        CountDownLatch queued = new CountDownLatch(1);
        Display.getDisplay(IMLoader.getInstance()).callSerially(queued::countDown);
        queued.await(10, TimeUnit.SECONDS);
    }

    /** Waits until the current screen is of that class (and, for an alert, shows that text). */
    static Displayable waitFor(Class type, String text) throws Exception {
        // Checks 200 times, 50 ms apart plus the settle time of each check, which is roughly 10
        // seconds or more.
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            // The text is checked by casting to Alert, so a non-null text is only valid together
            // with Alert.class.
            if (type.isInstance(d) && (text == null || ((Alert) d).getString().indexOf(text) != -1)) {
                return d;
            }
            Thread.sleep(50);
        }
        fail("expected " + type.getName() + " " + text + " but got " + describe(current()));
        return null;
    }

    static String describe(Displayable d) {
        return d instanceof Alert ? "Alert " + ((Alert) d).getString() : "" + d;
    }

    /** Waits for the alert with that text and dismisses it. */
    static void dismiss(String text) throws Exception {
        // Fires DISMISS_COMMAND on the alert the way the device would, so whatever listener the
        // alert has decides the next screen.
        press(waitFor(Alert.class, text), Alert.DISMISS_COMMAND);
    }

    /** Fires the command as the device does and waits for the screen changes that it queued. */
    static void press(Displayable d, Command c) throws InterruptedException {
        // The command is delivered through MicroEmulator's display access rather than by calling
        // the listener directly, so it takes the same path as a key press on the device.
        MIDletBridge.getMIDletAccess(IMLoader.getInstance()).getDisplayAccess().commandAction(c, d);
        settle();
    }

    /** Fires the command of the current screen that has that label. */
    static void press(String label) throws Exception {
        Displayable d = current();
        // MIDP's Displayable has no public way to list its commands, so MicroEmulator's own
        // getCommands is read by reflection. This ties the helper to that implementation.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // The first command whose label matches exactly is fired. Tests therefore pass the
            // localized label fetched from Strings.instance.
            if (c.getLabel().equals(label)) {
                press(d, c);
                return;
            }
        }
        fail("no command " + label + " on " + describe(d));
    }

    /** Selects the row with that text in the current list and fires the select command. */
    static void select(String row) throws Exception {
        // The current screen must be a List. The row is selected first, and then SELECT_COMMAND is
        // fired as an implicit list does on a select key.
        List list = (List) current();
        list.setSelectedIndex(indexOf(list, row), true);
        press(list, List.SELECT_COMMAND);
    }

    /**
     * Returns the first row whose text matches exactly, and fails the test when there is none.
     */
    static int indexOf(List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                return i;
            }
        }
        fail("no row " + row);
        return -1;
    }

    /** Waits until the condition holds, e.g. an answer of the gate has been handled. */
    static void await(String what, Condition condition) throws Exception {
        // Checks 200 times, 50 ms apart. The last check runs inside assertTrue so that a failure
        // carries the message what.
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue(what, condition.holds());
    }

    /**
     * holds may throw, so lambdas can call helpers such as current() that declare checked
     * exceptions.
     */
    interface Condition {
        boolean holds() throws Exception;
    }
}
