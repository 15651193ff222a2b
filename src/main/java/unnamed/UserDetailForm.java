/*
 * Shows a read-only screen with one contact's nickname, id, transport name and status, and
 * displays it as soon as it is built; cancel returns to the screen passed in.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class UserDetailForm extends Form implements CommandListener {
	private Command cancelCommand = new Command(Strings.instance.get("cncl"), Command.CANCEL, 1);
	
	private Displayable previous = null;
	
	// Builds the form with the contact's details and shows it
	public UserDetailForm(Displayable previousScreen, Contact contact) {
		super(Strings.instance.get("udTtl"));
		previous = previousScreen;

	    // The transport's display name comes from the shared controller, looked up by the
	    // contact's transport value.
	    String transportName = IMLoader.getController().getName(contact.getTransport());
		String statusName = Contact.statusName(contact.getStatus());

		append(new StringItem(Strings.instance.get("udNik"), contact.getLabel()));
		append(new StringItem(Strings.instance.get("udId"), contact.getId()));
		append(new StringItem(Strings.instance.get("udTr"), transportName));
		append(new StringItem(Strings.instance.get("udSt"), statusName));
		
	    addCommand(cancelCommand);
		setCommandListener(this);

		// The constructor makes the form current itself, so callers need not call show after
		// creating it.
		show();
	}	
	
	// React on clicking command
	public void commandAction(Command c, Displayable s) {
		// Commands are compared by identity, so only this form's own cancel command restores the
		// previous screen.
		if (c == cancelCommand) {
			IMLoader.getDisplay().setCurrent(previous);
		}
	}

	// Show this form on the display
	public void show() { IMLoader.getDisplay().setCurrent(this); }
}
