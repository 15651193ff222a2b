/*
 * A text-entry screen for writing a message to one contact, with at most one box per contact key
 * kept in a static table. open() shows the box already in the table or builds a new one, which
 * registers and shows itself. Any command removes the box from the table. Send hands the text to
 * the controller. Back and a completed Send return either to the parent screen or, once a
 * MessageViewForm has been set as listener, through that form.
 */
package unnamed;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MessageBox extends TextBox implements CommandListener {

    /**
     * Maps contact.getKey() to the box; an entry lasts from construction until the first command
     * on that box.
     */
    private static Hashtable instances = new Hashtable();

    private Command sendCommand = new Command(Strings.instance.get("smSnd"),
            Command.OK, 1);
    private Command backCommand = new Command(Strings.instance.get("smBck"),
            Command.CANCEL, 2);

    private Displayable parent = null;
    private Contact contact = null;
    /**
     * When set, leaving the box goes through this form instead of setting parent as current.
     */
    private MessageViewForm listener = null;

    private MessageBox(Displayable parent, Contact contact) {
        // The title is formatted with the contact's label, and the text is limited to 300
        // characters.
        super(Strings.instance.format("smTtl", contact.getLabel()), "", 300,
                TextField.ANY);

        this.contact = contact;
        this.parent = parent;

        // Registered before being shown, so a second open() for the same contact finds this box.
        instances.put(contact.getKey(), this);

        this.addCommand(this.sendCommand);
        this.addCommand(this.backCommand);

        this.setCommandListener(this);

        this.show();
    }

    public void commandAction(Command c, Displayable d) {
        // The entry is dropped before the command is handled, even for a Send that is then refused
        // for empty text.
        instances.remove(this.contact.getKey());

        if (c == this.backCommand) {
            if (null == (this.listener)) {
                IMLoader.getDisplay().setCurrent(this.parent);
            } else {
                this.listener.redisplay();
            }
        } else if (c == this.sendCommand) {
            // Empty text shows an alert and returns without sending or leaving the box.
            if (this.getString().length() <= 0) {
                IMLoader.getDisplay().setCurrent(
                        new Alert("", Strings.instance.get("smEm"), null,
                                AlertType.INFO));
                return;
            }

            IMLoader.getController().sendText(this.contact, this.getString());

            if (null == (this.listener)) {
                IMLoader.getDisplay().setCurrent(this.parent);
            } else {
                // After a send the listener form gets removeAndShow(), while Back calls its
                // redisplay().
                this.listener.removeAndShow();
            }
        }
    }

    public void show() {
        IMLoader.getDisplay().setCurrent(this);
    }

    public void setListener(MessageViewForm f) {
        this.listener = f;
    }

    /**
     * Does nothing for a null contact.
     */
    public static final void open(Displayable parent, Contact contact) {
        if (null == contact) {
            return;
        }

        // An offline TRANSPORT_B contact gets an alert instead of a box.
        if (contact.getTransport() == MainController.TRANSPORT_B.charValue()
                && contact.getStatus() == Contact.OFL) {
            IMLoader.getDisplay().setCurrent(
                    new Alert("", Strings.instance.get("smMo"), null,
                            AlertType.INFO));
            return;
        }

        // An existing box is shown as it stands, with its typed text and its first parent.
        if (instances.containsKey(contact.getKey()))
            IMLoader.getDisplay().setCurrent(
                    (MessageBox) instances.get(contact.getKey()));
        else
            new MessageBox(parent, contact);
    }

    /**
     * Gives null for a null contact or when no box is open for it.
     */
    public static final MessageBox find(Contact contact) {
        if (null == contact) {
            return null;
        }

        return (MessageBox) instances.get(contact.getKey());
    }

}
