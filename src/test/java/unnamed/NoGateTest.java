/*
 * With start(false) nothing listens on the port, so the MIDlet's first connection fails. The tests
 * run in name order, a_ to e_, on one MIDlet, and each builds on the screens and stored state the
 * previous one left. Gate answers are injected as protocol text through controller.onResponse.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import core.IMLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet with no gate to reach; gate answers that the stand-in never gives are fed to the
 * controller as GateConnection hands them on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoGateTest {

    static MainController controller;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start(false);
        controller = IMLoader.getController();
    }

    /**
     * The body text is the first item of a MessageForm, which is expected to be a StringItem.
     */
    static String body(MessageForm form) {
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void a_withoutAGateTheStartEndsInTheConnectErrorForm() throws Exception {
        MessageForm form = (MessageForm) waitFor(MessageForm.class, null);
        assertEquals(Strings.instance.get("gce"), body(form));
        // The gate was never reached, so no session has been saved yet.
        assertNull(SettingsStore.getInstance().readSavedString());

        // The first save into a store that has no records yet is kept
        SettingsForm.show(form);
        ((javax.microedition.lcdui.TextField) ((SettingsForm) waitFor(SettingsForm.class, null)).get(0)).setString("7");
        press(Strings.instance.get("tcSav"));
        waitFor(MessageForm.class, null);
        // getInstance(null) is expected to reload the saved interval: 7 minutes becomes 7 × 60000
        // = 420000 ms.
        SettingsForm.getInstance(null);
        assertEquals(7 * 60000, SettingsForm.timeoutMillis);
    }

    @Test
    public void b_onceASessionExistsALostGateOnlyAlertsAndTheSidIsSaved() throws Exception {
        // Two entries in trlst give two service rows. The saved string is expected to be the sid
        // followed by '_', since no transport is connected yet; RestoreTest sees it end in "_F"
        // once ICQ is connected.
        controller.onResponse("Id sid(s1)\nTransp trlst(A:AIM;F:ICQ)");
        await("rows", () -> IMLoader.getServiceList().size() == 2);
        assertEquals("s1_", SettingsStore.getInstance().readSavedString());
        waitFor(ServiceListScreen.class, null);
        // Now that a session exists, a poll that reaches no gate is expected to raise only the gm4
        // alert instead of the connect error form.
        controller.poll();
        dismiss(Strings.instance.get("gm4"));
    }

    @Test
    public void c_errorsWithoutTransportAndMalformedAnswersAlert() throws Exception {
        // The escaped parentheses in desc must appear unescaped in the alert.
        controller.onResponse("Err desc(Gate \\(busy\\))");
        dismiss("Gate (busy)");
        // One answer can carry several lines separated by newlines. Here an ONL status for F
        // switches to the contact list and Nop adds nothing.
        controller.onResponse("St tr(F) st(ONL)\nNop");
        waitFor(ContactListScreen.class, null);
        assertTrue(controller.isConnected('F'));
        controller.onResponse("Msg tr(F) id(x");
        // The value is never closed, so the alert repeats the text with the position where parsing
        // stopped. "Msg tr(F) id(x" is 14 characters long, so n=14.
        dismiss("Msg tr(F) id(x; n=14");
    }

    @Test
    public void d_aboutShowsTheJadsFields() throws Exception {
        IMLoader.getServiceList().show();
        waitFor(ServiceListScreen.class, null);
        press(Strings.instance.get("trAbt"));
        Alert about = (Alert) waitFor(Alert.class, "IM Client for MIDP devices\nversion 1.0.0");
        assertTrue(about.getString().endsWith("example.org/imclient"));
        assertNotNull(about.getImage());
    }

    @Test
    public void e_failShowsTheFatalFormOfItsType() throws Exception {
        controller.onResponse("Fail code(3) rsn(Service closed)");
        assertEquals("Service closed", body((MessageForm) waitFor(MessageForm.class, null)));
        controller.onResponse("Fail code(2) rsn(Limited)");
        // The previous screen is also a MessageForm, so waiting for the class alone would match
        // it. The ticker tells the type-2 form apart.
        await("type 2", () -> current() instanceof MessageForm && ((MessageForm) current()).getTicker() != null);
        assertEquals(Strings.instance.get("t2f") + "http://example.org/imclient", body((MessageForm) current()));
    }
}
