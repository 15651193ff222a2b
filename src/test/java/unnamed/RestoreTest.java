/*
 * Connects ICQ against the gate, then ends the MIDlet with destroyApp and without Exit, while a
 * second client sends a message. The MIDlet is launched again with the same JAD and RMS home and
 * must resume the saved session unchanged and deliver the message. The gate process is then
 * restarted with no sessions, so the next poll must register a new sid and log F in again with the
 * stored credentials.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import core.IMLoader;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The host ends the MIDlet without Exit and starts it again; then the gate loses the
 * session.
 */
public class RestoreTest {

    static void awaitOnline(String login) throws Exception {
        await("F online", () -> IMLoader.getController().getStatus('F') == Contact.ONL);
        // Contacts are keyed as "tr=F;id=" followed by the login.
        await("roster", () -> IMLoader.getContactMap().containsKey("tr=F;id=" + login));
    }

    /** The saved session; a read that meets the host rewriting the store's file gives null. */
    static String saved() throws Exception {
        // The one-element array lets the lambda hand out the string it read, so the value returned
        // is the one that passed the check.
        String[] now = new String[1];
        await("saved session", () -> (now[0] = SettingsStore.getInstance().readSavedString()) != null);
        return now[0];
    }

    @Test
    public void aLiveSessionComesBackAndALostOneLogsInAgain() throws Exception {
        IMLoader first = start(true);
        waitFor(ServiceListScreen.class, null);
        SettingsStore.getInstance().saveSettings('F', new java.util.Hashtable() {{ put("login", "r1"); put("password", "p1"); }});
        String peer = client('F', "r2", "p2");
        IMLoader.getServiceList().connect('F');
        awaitOnline("r2");
        String saved = saved();
        assertTrue(saved.endsWith("_F"));

        // destroyApp(true) ends the MIDlet without logging out, so the gate still ties r1's
        // account to the old session.
        MIDletBridge.getMIDletAccess(first).destroyApp(true);
        // r1 still has a session, so the gate queues the message in that session's events, and the
        // relaunched MIDlet receives it on its first poll with the saved sid.
        post("/session", peer, "Msg tr(F) id(r1) text(while away)");
        launch();
        awaitOnline("r2");
        // the host may cover the "New message" alert with the list set before it: view the message
        await("waiting message", () -> MessageViewForm.hasForm(new Contact('F', "r2")));
        MessageViewForm.showFormFor(new Contact('F', "r2"));
        assertEquals("while away", ((javax.microedition.lcdui.StringItem) ((MessageViewForm) waitFor(MessageViewForm.class, null)).get(0)).getText());
        // The unchanged saved string shows the relaunch reused the same sid instead of
        // registering.
        assertEquals(saved, saved());

        // The new process starts with no sessions, so the old sid is unknown and Gate.answer
        // treats the next packet as a registration with a fresh sid.
        gate.destroy();
        gate.waitFor();
        startGate();
        IMLoader.getController().poll();
        await("new session", () -> !saved.equals(saved()));
        await("F logged in again", () -> IMLoader.getController().getStatus('F') == Contact.ONL);
        assertTrue(saved().endsWith("_F"));
    }
}
