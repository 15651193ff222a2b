/*
 * Edits the login and password for one transport and, for TRANSPORT_F and TRANSPORT_A only, a text
 * encoding choice, all kept in SettingsStore under that transport. The constructor builds the
 * fields and then load() fills them from the stored table. Save writes them back through save(),
 * and both commands return to the displayable passed in. The encoding is stored as the selected
 * index in string form under "enc", so it depends on the order in which the choices are appended.
 */
package unnamed;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class CredentialsForm extends Form implements CommandListener {

    private Command saveCommand = new Command(Strings.instance.get("tcSav"),
            Command.OK, 1);
    private Command cancelCommand = new Command(Strings.instance.get("cncl"),
            Command.CANCEL, 2);

    private TextField loginField = new TextField(Strings.instance.get("tcLgn"),
            "", 30, TextField.EMAILADDR);
    private TextField passwordField = new TextField(Strings.instance
            .get("tcPwd"), "", 30, TextField.PASSWORD);
    private ChoiceGroup encodingGroup = new ChoiceGroup(Strings.instance
            .get("tcEnc"), Choice.EXCLUSIVE);

    /**
     * Shown again after either command, whether or not anything was saved.
     */
    private Displayable returnTo = null;

    /**
     * Chooses the login constraints, whether the encoding group exists, and the SettingsStore key
     * for load and save.
     */
    private char transport;

    public CredentialsForm(Displayable returnTo, char transport) {
        super(Strings.instance.format("tcTtl", IMLoader.getController().getName(transport)));

        this.transport = transport;
        this.returnTo = returnTo;

        // TRANSPORT_F takes a numeric login and TRANSPORT_A a URL; any other transport keeps
        // EMAILADDR.
        if (transport == MainController.TRANSPORT_F.charValue()) {
            this.loginField.setConstraints(TextField.NUMERIC);
        } else if (transport == MainController.TRANSPORT_A.charValue()) {
            this.loginField.setConstraints(TextField.URL);
        }

        this.append(this.loginField);
        this.append(this.passwordField);
        // save() and load() test the same two transports, so the group is read and set only when
        // it has been filled here.
        if (transport == MainController.TRANSPORT_F.charValue()
                || transport == MainController.TRANSPORT_A.charValue()) {
            // This order fixes the stored index: 0 is Cp1252, 1 is Cp1251, 2 is Cp1250, 3 is
            // Latin-1.
            this.encodingGroup.append("Cp1252", null);
            this.encodingGroup.append("Cp1251", null);
            this.encodingGroup.append("Cp1250", null);
            this.encodingGroup.append("Latin-1", null);

            this.append(this.encodingGroup);
        }

        this.addCommand(this.saveCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);

        // Runs last so the encoding group already has its four entries when load() sets the
        // selection.
        this.load();
    }

    /**
     * Any command other than Save, that is Cancel, leaves the store unchanged.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == this.saveCommand) {
            this.save();
            IMLoader.getDisplay().setCurrent(this.returnTo);
        } else {
            IMLoader.getDisplay().setCurrent(this.returnTo);
        }
    }

    private void save() {
        Hashtable data = new Hashtable();
        data.put("login", this.loginField.getString());
        data.put("password", this.passwordField.getString());

        if (this.transport == MainController.TRANSPORT_F.charValue()
                || this.transport == MainController.TRANSPORT_A.charValue()) {
            int i = this.encodingGroup.getSelectedIndex();
            // getSelectedIndex gives -1 when nothing is selected; that is stored as 0.
            if (i < 0) {
                i = 0;
            }

            // For example, Cp1250 selected is stored as "2".
            data.put("enc", "" + i);
        }

        SettingsStore.getInstance().saveSettings(this.transport, data);
    }

    private void load() {
        Hashtable data = SettingsStore.getInstance().loadSettings(this.transport);
        String val;

        // A missing key gives null, which is shown as an empty field.
        val = (String) data.get("login");
        this.loginField.setString((null == val) ? "" : val);

        val = (String) data.get("password");
        this.passwordField.setString((null == val) ? "" : val);

        int i = 0;
        if (this.transport == MainController.TRANSPORT_F.charValue()
                || this.transport == MainController.TRANSPORT_A.charValue()) {
            try {
                // A missing "enc" value makes parseInt throw, and that, like a negative value,
                // falls back to index 0; "1" selects Cp1251.
                i = Integer.parseInt((String) data.get("enc"));
                if (i < 0) {
                    i = 0;
                }
            } catch (Exception e) {
                i = 0;
            }

            this.encodingGroup.setSelectedIndex(i, true);
        }
    }

}
