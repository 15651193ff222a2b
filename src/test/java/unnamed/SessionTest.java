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
 * The jobs of one user's session against the gate stand-in, in the order a user meets them, with
 * other users of the gate played by second clients.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    static MainController controller;
    static ContactListScreen2 services;
    static ContactListScreen contacts;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start(true);
        controller = IMLoader.getController();
        services = IMLoader.getNetworkState();
        contacts = IMLoader.getContactList();
    }

    static String text(String key, String arg) {
        return Strings.instance.format(key, arg);
    }

    static void configure(String row, String login, String password) throws Exception {
        showServices();
        services.setSelectedIndex(indexOf(services, row), true);
        press(Strings.instance.get("trCfg"));
        CredentialsForm form = (CredentialsForm) waitFor(CredentialsForm.class, null);
        ((TextField) form.get(0)).setString(login);
        ((TextField) form.get(1)).setString(password);
        press(Strings.instance.get("tcSav"));
        waitFor(ContactListScreen2.class, null);
    }

    static void showServices() throws Exception {
        services.show();
        waitFor(ContactListScreen2.class, null);
    }

    static void onServices(String row, String command) throws Exception {
        showServices();
        services.setSelectedIndex(indexOf(services, row), true);
        press(Strings.instance.get(command));
    }

    static void awaitStatus(char tr, byte status) throws Exception {
        await("status of " + tr, () -> controller.getStatus(tr) == status);
        await("row of " + tr, () -> services.getImage(indexOf(services, controller.getName(tr))) == ImageCache.getStatusImage(tr, status));
    }

    @Test
    public void job01_freshStartListsTheGatesTransportsOffline() throws Exception {
        waitFor(ContactListScreen2.class, null);
        await("rows", () -> services.size() == 4);
        assertSame(ImageCache.getStatusImage('F', Contact.OFL), services.getImage(indexOf(services, "ICQ")));
        assertEquals('G', controller.keyOf("Jabber"));
    }

    @Test
    public void job02_configureSavesOnlyOnSave() throws Exception {
        configure("ICQ", "111", "pw1");
        assertEquals("111", SettingsStore.getInstance().loadSettings('F').get("login"));
        assertEquals("0", SettingsStore.getInstance().loadSettings('F').get("enc"));
        onServices("ICQ", "trCfg");
        CredentialsForm form = (CredentialsForm) waitFor(CredentialsForm.class, null);
        assertEquals(3, form.size());
        ((TextField) form.get(0)).setString("999");
        press(Strings.instance.get("cncl"));
        waitFor(ContactListScreen2.class, null);
        assertEquals("111", SettingsStore.getInstance().loadSettings('F').get("login"));
        onServices("MSN", "trCfg");
        assertEquals(2, ((CredentialsForm) waitFor(CredentialsForm.class, null)).size());
        press(Strings.instance.get("cncl"));
    }

    @Test
    public void job03_connectRefusesUnconfiguredAndWrongPasswordThenLogsIn() throws Exception {
        showServices();
        select("MSN");
        dismiss(text("trMs7", "MSN"));

        client('G', "bob", "right");
        configure("Jabber", "bob", "wrong");
        onServices("Jabber", "trCnc");
        dismiss(text("trMs2", "Jabber") + text("trMs1", "") + "Wrong password");
        assertFalse(controller.anyEnabled());
        awaitStatus('G', Contact.OFL);

        client('F', "222", "pw2");
        showServices();
        select("ICQ");
        waitFor(ContactListScreen.class, null);
        awaitStatus('F', Contact.ONL);
        await("roster", () -> contacts.size() == 1 && contacts.getString(0).equals("222"));
        assertTrue(controller.anyEnabled());

        onServices("ICQ", "trCnc");
        waitFor(javax.microedition.lcdui.Alert.class, Strings.instance.get("trMs6"));
    }
}
