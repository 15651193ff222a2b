/*
 * The tests s01 to s12 run in name order against one MIDlet and one gate process. Each relies on
 * what the earlier ones left: configured accounts, connected transports, and the other users
 * created with client, whose sids are kept in peer222 and peer. The MIDlet's side is checked
 * through its screens, the controller, the settings store, and ReconnectManager's private poll
 * mode. The other users' side is checked by polling the gate as them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import core.IMLoader;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One user's session against the gate stand-in, in the order a user meets them, with
 * other users of the gate played by second clients.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    static MainController controller;
    static ServiceListScreen services;
    static ContactListScreen contacts;
    /**
     * Session ids of ICQ users 222 (set in s03) and 333 (set in s04), used to act as them and to
     * read what the gate tells them.
     */
    static String peer222, peer;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start(true);
        controller = IMLoader.getController();
        services = IMLoader.getServiceList();
        contacts = IMLoader.getContactList();
    }

    static String text(String key, String arg) {
        return Strings.instance.format(key, arg);
    }

    /**
     * Opens the credentials form for the row, fills the first two fields with the login and
     * password, saves, and expects the service list back.
     */
    static void configure(String row, String login, String password) throws Exception {
        onServices(row, "trCfg");
        CredentialsForm form = (CredentialsForm) waitFor(CredentialsForm.class, null);
        ((TextField) form.get(0)).setString(login);
        ((TextField) form.get(1)).setString(password);
        press(Strings.instance.get("tcSav"));
        waitFor(ServiceListScreen.class, null);
    }

    static void showServices() throws Exception {
        services.show();
        waitFor(ServiceListScreen.class, null);
    }

    /**
     * Shows the service list first, so the command fires on that screen with the given row
     * selected.
     */
    static void onServices(String row, String command) throws Exception {
        showServices();
        services.setSelectedIndex(indexOf(services, row), true);
        press(Strings.instance.get(command));
    }

    /** Polls the gate as that second client until an answer holds the text. */
    static void awaitEvent(String sid, String text) throws Exception {
        // Each Nop poll drains the client's queued events once, so answers are appended to seen,
        // and an event that came in an earlier poll during the wait still counts.
        StringBuffer seen = new StringBuffer();
        await(text, () -> seen.append(post("/session", sid, "Nop")).indexOf(text) != -1);
    }

    /** The poll mode that the transports' levels give. */
    static int pollMode() throws Exception {
        // The mode is private, so it is read by reflection from the ReconnectManager instance.
        java.lang.reflect.Field mode = ReconnectManager.class.getDeclaredField("mode");
        mode.setAccessible(true);
        return mode.getInt(ReconnectManager.getInstance());
    }

    static void awaitStatus(char tr, byte status) throws Exception {
        await("status of " + tr, () -> controller.getStatus(tr) == status);
        // Images are compared by identity, so this passes only if ImageCache hands out the same
        // instance for a transport and status.
        await("row of " + tr, () -> services.getImage(indexOf(services, controller.getName(tr))) == ImageCache.getStatusImage(tr, status));
        // the screen change that follows the row's image in the same answer is queued too
        await("answer handled", () -> !services.hasPending());
    }

    @Test
    public void s01_freshStartListsTheGatesTransportsOffline() throws Exception {
        waitFor(ServiceListScreen.class, null);
        // The gate lists four transports (A, B, F, G), so four rows are expected.
        await("rows", () -> services.size() == 4);
        assertSame(ImageCache.getStatusImage('F', Contact.OFL), services.getImage(indexOf(services, "ICQ")));
        assertEquals('G', controller.keyOf("Jabber"));
    }

    @Test
    public void s02_configureSavesOnlyOnSave() throws Exception {
        configure("ICQ", "111", "pw1");
        assertEquals("111", SettingsStore.getInstance().loadSettings('F').get("login"));
        assertEquals("0", SettingsStore.getInstance().loadSettings('F').get("enc"));
        onServices("ICQ", "trCfg");
        CredentialsForm form = (CredentialsForm) waitFor(CredentialsForm.class, null);
        // The ICQ form has three items and the MSN form two, so the form's size depends on the
        // transport.
        assertEquals(3, form.size());
        ((TextField) form.get(0)).setString("999");
        press(Strings.instance.get("cncl"));
        waitFor(ServiceListScreen.class, null);
        assertEquals("111", SettingsStore.getInstance().loadSettings('F').get("login"));
        onServices("MSN", "trCfg");
        assertEquals(2, ((CredentialsForm) waitFor(CredentialsForm.class, null)).size());
        press(Strings.instance.get("cncl"));
    }

    @Test
    public void s03_connectRefusesUnconfiguredAndWrongPasswordThenLogsIn() throws Exception {
        showServices();
        // Selecting a transport that has no credentials is expected to give the trMs7 alert
        // instead of connecting.
        select("MSN");
        dismiss(text("trMs7", "MSN"));

        // bob is registered first with "right", so logging in with "wrong" meets an existing
        // account and the gate answers Err with "Wrong password".
        client('G', "bob", "right");
        configure("Jabber", "bob", "wrong");
        onServices("Jabber", "trCnc");
        // The alert joins trMs2 for the transport, trMs1, and the gate's desc.
        dismiss(text("trMs2", "Jabber") + text("trMs1", "") + "Wrong password");
        assertFalse(controller.anyEnabled());
        awaitStatus('G', Contact.OFL);

        // 222 exists before 111 logs in, so the gate's roster for 111 holds exactly that one
        // contact.
        peer222 = client('F', "222", "pw2");
        showServices();
        select("ICQ");
        waitFor(ContactListScreen.class, null);
        awaitStatus('F', Contact.ONL);
        await("roster", () -> contacts.size() == 1 && contacts.getString(0).equals("222"));
        assertTrue(controller.anyEnabled());
        // One online transport is expected to put polling in MODE_STRONG.
        assertEquals(ReconnectManager.MODE_STRONG, pollMode());

        onServices("ICQ", "trCnc");
        // Connecting a transport that is already online is expected to give the trMs6 alert.
        waitFor(javax.microedition.lcdui.Alert.class, Strings.instance.get("trMs6"));
    }

    @Test
    public void s04_statusChooserChangesConnectsAndDisconnects() throws Exception {
        // 333 is created after 111 is online, so the gate sends a Cle entry to 111's session and
        // the roster grows to 222 and 333.
        peer = client('F', "333", "pw3");
        onServices("ICQ", "trSts");
        waitFor(StatusChooser.class, null);
        select("Away");
        awaitStatus('F', Contact.AWY);
        awaitEvent(peer, "St tr(F) id(111) st(AWY)");

        String b2 = client('B', "b2", "x");
        // A St without tr makes the gate log b2 out of every transport and drop its session. b2
        // then stays in the MSN roster as offline, which lets the test check that an offline
        // contact cannot be written to.
        post("/session", b2, "St st(OFL)");
        configure("MSN", "b1", "x");
        onServices("MSN", "trSts");
        waitFor(StatusChooser.class, null);
        select("DND");
        awaitStatus('B', Contact.DND);

        // An offline contact of transport B can't be written to
        waitFor(ContactListScreen.class, null);
        // Three rows are expected: 222, 333 and b2.
        await("b2 listed", () -> contacts.size() == 3);
        select("b2");
        waitFor(javax.microedition.lcdui.Alert.class, Strings.instance.get("smMo"));

        onServices("MSN", "trSts");
        waitFor(StatusChooser.class, null);
        select("Offline");
        awaitStatus('B', Contact.OFL);
        // Taking B offline removes its contact b2, leaving 222 and 333.
        await("b2 gone", () -> contacts.size() == 2);
    }

    static void showContacts() throws Exception {
        contacts.showList();
        waitFor(ContactListScreen.class, null);
    }

    static void onContact(String row, String command) throws Exception {
        showContacts();
        contacts.setSelectedIndex(indexOf(contacts, row), true);
        press(Strings.instance.get(command));
    }

    @Test
    public void s05_offlineContactsSinkAndOnlineOnlyModeHidesThem() throws Exception {
        showContacts();
        // An OFL status unlinks 222's account from its session in the gate, but the session itself
        // stays. This is why the later Auth with the same sid works, with the password XORed with
        // that sid.
        post("/session", peer222, "St tr(F) st(OFL)");
        controller.poll();
        await("222 at the bottom", () -> contacts.size() == 2 && contacts.getString(1).equals("222"));
        post("/session", peer222, "Auth tr(F) lgn(222) pwd(" + MessageParser.toHex(MessageParser.xorWith("pw2", peer222)) + ") enc(0) st(ONL)");
        controller.poll();
        await("222 on top", () -> contacts.getString(0).equals("222"));
        // The gate shows INV to others as OFL, so 222 sinks to the bottom again.
        post("/session", peer222, "St tr(F) st(INV)");
        controller.poll();
        await("222 at the bottom", () -> contacts.getString(1).equals("222"));

        onServices("ICQ", "trStn");
        SettingsForm form = (SettingsForm) waitFor(SettingsForm.class, null);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        press(Strings.instance.get("tcSav"));
        await("222 hidden", () -> contacts.size() == 1 && contacts.getString(0).equals("333"));
        onServices("ICQ", "trStn");
        ((javax.microedition.lcdui.ChoiceGroup) ((SettingsForm) waitFor(SettingsForm.class, null)).get(1)).setSelectedIndex(0, false);
        press(Strings.instance.get("tcSav"));
        await("222 back", () -> contacts.size() == 2);
    }

    @Test
    public void s06_everyCommandRemovesTheBoxButADisplacedOneKeepsItsText() throws Exception {
        showContacts();
        select("333");
        MessageBox box = (MessageBox) waitFor(MessageBox.class, null);
        press(Strings.instance.get("smSnd"));
        // Sending an empty box is expected to give the smEm alert and return to the box. Back then
        // discards the typed text, so the box opens empty next time.
        dismiss(Strings.instance.get("smEm"));
        waitFor(MessageBox.class, null);
        box.setString("dropped");
        press(Strings.instance.get("smBck"));
        showContacts();
        select("333");
        box = (MessageBox) waitFor(MessageBox.class, null);
        assertEquals("", box.getString());
        box.setString("hello (1)");
        // 111 has a session, so the message waits in its events and arrives on controller.poll.
        post("/session", peer, "Msg tr(F) id(111) text(m0)");
        controller.poll();
        dismiss(text("vmMes1", "333"));
        waitFor(MessageViewForm.class, null);
        press(Strings.instance.get("vmRst"));
        onContact("333", "clsmc");
        // The box that was displaced by the incoming message keeps its text when reopened through
        // clsmc.
        assertEquals("hello (1)", ((MessageBox) waitFor(MessageBox.class, null)).getString());
        press(Strings.instance.get("smSnd"));
        waitFor(ContactListScreen.class, null);
        // The gate escapes the parentheses of the forwarded text, so the peer sees "hello \(1\)".
        awaitEvent(peer, "Msg tr(F) id(111) text(hello \\(1\\))");
        onContact("333", "clvmc");
        waitFor(MessageViewForm.class, null);
        press(Strings.instance.get("vmCls"));
        waitFor(ContactListScreen.class, null);
    }

    @Test
    public void s07_receivedMessagesOpenTheFormWithNextPrevReplyClose() throws Exception {
        post("/session", peer, "Msg tr(F) id(111) text(m1)");
        post("/session", peer, "Msg tr(F) id(111) text(m2)");
        controller.poll();
        dismiss(text("vmMes1", "333"));
        MessageViewForm form = (MessageViewForm) waitFor(MessageViewForm.class, null);
        await("both", () -> form.getTitle().startsWith(text("vmMn", "1") + " > 1"));
        assertSame(ImageCache.getContactImage(IMLoader.getContactMap().getContact("tr=F;id=333")), contacts.getImage(indexOf(contacts, "333")));
        press(Strings.instance.get("vmNxt"));
        assertEquals("m2", ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
        press(Strings.instance.get("vmPrv"));
        press(Strings.instance.get("vmRpl"));
        ((MessageBox) waitFor(MessageBox.class, null)).setString("re");
        press(Strings.instance.get("smSnd"));
        // Send from a reply box is expected to return to the view form, still showing m2.
        waitFor(MessageViewForm.class, null);
        assertEquals("m2", ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
        awaitEvent(peer, "text(re)");
        post("/session", peer, "Msg tr(F) id(111) text(m3)");
        controller.poll();
        dismiss(text("vmMes1", "333"));
        waitFor(MessageViewForm.class, null);
        press(Strings.instance.get("vmCls"));

        // View Message shows the form, or says there is none
        press(Strings.instance.get("vmRst"));
        onContact("333", "clvmc");
        waitFor(MessageViewForm.class, null);
        press(Strings.instance.get("vmCls"));
        waitFor(ContactListScreen.class, null);
        onContact("333", "clvmc");
        waitFor(javax.microedition.lcdui.Alert.class, Strings.instance.get("vmMes2"));

        // The gate does not know "nobody", so it sends the session a message from tr S id gate.
        // The MIDlet shows this as a service message with the vmSm ticker.
        controller.sendText(new Contact('F', "nobody"), "x");
        dismiss(text("vmMes1", "gate"));
        MessageViewForm service = (MessageViewForm) waitFor(MessageViewForm.class, null);
        assertEquals(Strings.instance.get("vmSm"), service.getTicker().getString());
        try {
            // press(label) fails with an AssertionError when no command has the label, which is
            // the expected outcome here.
            press(Strings.instance.get("vmRpl"));
            fail("a service message has no Reply");
        } catch (AssertionError expected) {
        }
        press(Strings.instance.get("vmCls"));
    }

    @Test
    public void s08_detailsShowNickIdTransportAndStatus() throws Exception {
        onContact("333", "clDtl");
        UserDetailForm form = (UserDetailForm) waitFor(UserDetailForm.class, null);
        // The gate sets the nick to the login, so nick and id are both 333, followed by the
        // transport name and the status text.
        String[] expected = {"333", "333", "ICQ", "Online"};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], ((javax.microedition.lcdui.StringItem) form.get(i)).getText());
        }
    }

    @Test
    public void s09_settingsRaiseAnEmptyIntervalToOneMinuteAndKeepIt() throws Exception {
        onServices("ICQ", "trStn");
        SettingsForm form = (SettingsForm) waitFor(SettingsForm.class, null);
        ((TextField) form.get(0)).setString("");
        press(Strings.instance.get("tcSav"));
        waitFor(ServiceListScreen.class, null);
        SettingsForm.timeoutMillis = 0;
        SettingsForm.getInstance(null);
        assertEquals(60000, SettingsForm.timeoutMillis);
    }

    @Test
    public void s10_disconnectLogsOutAndShowsTheServiceList() throws Exception {
        // Only F is online at this point, so after it logs out the contact map is empty. The peer
        // is told 111 is OFL.
        onServices("ICQ", "trDsc");
        awaitStatus('F', Contact.OFL);
        assertTrue(IMLoader.getContactMap().isEmpty());
        waitFor(ServiceListScreen.class, null);
        awaitEvent(peer, "St tr(F) id(111) st(OFL)");
    }

    @Test
    public void s11_connectAllAndDisconnectAll() throws Exception {
        // bob now logs in with the password the account was created with, and a1 creates a new AIM
        // account, so all four transports can connect.
        configure("Jabber", "bob", "right");
        configure("AIM", "a1", "x");
        onServices("ICQ", "trCna");
        awaitStatus('A', Contact.ONL);
        awaitStatus('B', Contact.ONL);
        awaitStatus('F', Contact.ONL);
        awaitStatus('G', Contact.ONL);
        onServices("ICQ", "trCna");
        // Connect all when every transport is already online is expected to give the trMs3 alert.
        dismiss(Strings.instance.get("trMs3"));

        // After the 72 s fallback (as ReconnectTask runs it) and a new interval, one
        // transport going off leaves the others polling
        for (int i = 0; i < 4; i++) {
            // The levels are set directly to LVL_SLIGHT, as ReconnectTask would after the 72 s
            // fallback. Saving the settings then starts a new interval, so taking F off gives
            // MODE_NORMAL, and disconnecting all gives MODE_NO_POLL.
            ReconnectManager.getInstance().setLevel("ABFG".charAt(i), ReconnectManager.LVL_SLIGHT);
        }
        onServices("ICQ", "trStn");
        waitFor(SettingsForm.class, null);
        press(Strings.instance.get("tcSav"));
        onServices("ICQ", "trDsc");
        awaitStatus('F', Contact.OFL);
        assertEquals(ReconnectManager.MODE_NORMAL, pollMode());
        onServices("ICQ", "trDca");
        dismiss(Strings.instance.get("trMs5"));
        awaitStatus('A', Contact.OFL);
        awaitStatus('G', Contact.OFL);
        assertTrue(IMLoader.getContactMap().isEmpty());
        assertEquals(ReconnectManager.MODE_NO_POLL, pollMode());
    }

    @Test
    public void s12_exitLogsOutOfEverythingAndForgetsTheSession() throws Exception {
        onServices("ICQ", "trCnc");
        awaitStatus('F', Contact.ONL);
        // Draining the peer's events here removes the OFL notices left over from s10 and s11, so
        // the later awaitEvent matches only the one that Exit causes.
        post("/session", peer, "Nop");
        onServices("ICQ", "exit");
        // getInstance returns null once Exit has ended the MIDlet.
        await("quit", () -> IMLoader.getInstance() == null);
        awaitEvent(peer, "St tr(F) id(111) st(OFL)");
        // After Exit the saved string is expected to be empty, unlike the null that NoGateTest
        // sees before any session, so no session is resumed on the next start.
        assertEquals("", SettingsStore.getInstance().readSavedString());
    }
}
