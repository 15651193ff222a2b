/*
 * Shows incoming messages, one form per contact. listenIncoming registers a listener that, for
 * each message, finds or creates the form kept under the contact's key in a static table, appends
 * the text and alerts the user. A form pages through its messages with next and previous commands,
 * and close removes the message on show. When the last message goes, the form leaves the table and
 * the screen current at its creation returns. index points at the message shown, and is -1 until
 * the first arrives.
 */
package unnamed;

import core.IMLoader;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public class MessageViewForm extends Form implements CommandListener {

	private Command closeCommand = new Command(Strings.instance.get("vmCls"),Command.STOP,1);
	private Command replyCommand = new Command(Strings.instance.get("vmRpl"),Command.ITEM,2);
	private Command nextCommand = new Command(Strings.instance.get("vmNxt"),Command.ITEM,4);
	private Command prevCommand = new Command(Strings.instance.get("vmPrv"),Command.ITEM,5);
	private Command rosterCommand = new Command(Strings.instance.get("vmRst"),Command.BACK,10);
	
	private StringItem messageItem;
	private Vector messages = new Vector();
	/**
	 * Stays -1 until addMessage runs, so refresh must not be called before a message exists.
	 */
	private int index = -1;
	private Displayable previousScreen = null;
	private Contact contact = null;

	/**
	 * One form per contact key, shared by all instances and looked up by hasForm and showFormFor.
	 */
	private static Hashtable formsByContact = new Hashtable();
	
	public MessageViewForm(Contact contact, boolean temporary) {
		super("");
		this.contact = contact;
		// Fixed at construction: the service list if it was on screen, otherwise the contact list.
		if(IMLoader.getDisplay().getCurrent().equals(IMLoader.getServiceList())) {
			previousScreen = IMLoader.getServiceList();
		} else {
			previousScreen = IMLoader.getContactList();
		}
		messageItem = new StringItem("", "");
		append(messageItem);
		addCommand(closeCommand);
		// Service contacts get no reply command.
		if(!this.contact.isService()) {
			addCommand(replyCommand);
		}
		// A temporary contact, one missing from the contact map, gets no roster command.
		if(!temporary)
			addCommand(rosterCommand);
		setCommandListener(this);
		// Not shown here: the "New message" alert leads to it.
	}
	
	public static void listenIncoming() {				
		IMLoader.getController().addViewListener(new ViewListener() {
				public void onMessage(final Contact incoming, String text) {
					try {
						boolean temporary = false;
						// A sender missing from the contact map is used as it came and marked
						// temporary.
						Contact ce = IMLoader.getContactMap().getContact(incoming.getKey());
						if(null == ce) {
							ce = incoming;
							temporary = true;
						}
						MessageViewForm mf = (MessageViewForm)formsByContact.get(ce.getKey());
						if(null == mf) {
							mf = new MessageViewForm(ce, temporary);
							formsByContact.put(ce.getKey(), mf);
						}
						mf.addMessage(text);
						
						// The alert comes first, and dismissing it leads to the form.
						IMLoader.getDisplay().setCurrent(new Alert("", Strings.instance.format("vmMes1",ce.getLabel()),null,AlertType.INFO),mf);
						IMLoader.getContactList().updateContact(ce);
						
					} catch(Exception e) {
						// Any failure shows its message in a plain error alert that stays until
						// dismissed.
						Alert alert1 = new Alert("New Message Error",e.getMessage(),null,AlertType.ERROR);
						alert1.setTimeout(Alert.FOREVER);
						IMLoader.getDisplay().setCurrent(alert1);
					}
				}
			});
	}

	public void commandAction(Command c, Displayable d) {
		if (c == closeCommand) {
			removeCurrent();
		} else if (c == replyCommand) {
			MessageBox.open(this, contact);
			MessageBox.find(contact).setListener(this);
		} else if(c == nextCommand) {
			// Next and previous are clamped to the ends, so index stays within 0 to size - 1.
			index++;
			if(index >= messages.size()) {
				index = messages.size() - 1;
			}
			refresh();
		} else if(c == prevCommand) {
			index--;
			if(index < 0) index = 0;
			refresh();
		} else if(c == this.rosterCommand) {
			IMLoader.getContactList().showList();
		}
	}
	
	public void show() {
		IMLoader.getDisplay().setCurrent(this);
	}
	
	public void addMessage(String m) {
		// Later messages go to the end without moving index, so the one on show stays on show.
		if(index == -1) index = 0;
		messages.addElement(m);
		refresh();
	}
	
	private void removeCurrent() {
		if(index < 0 || index >= messages.size()) return;
		messages.removeElementAt(index);
		// Removing the last of three at index 2 leaves two messages, and index moves back to 1.
		if(index >= messages.size()) {
			index = messages.size() - 1;
		}
		if(messages.size() > 0) {
			refresh();
		} else {
			formsByContact.remove(contact.getKey());
			// Once its messages are gone, an offline stored contact is dropped from the list when
			// only online contacts are shown.
			if(SettingsForm.onlineOnly) {
				// temporary contacts are not in the contact map
				Contact stored = IMLoader.getContactMap().getContact(contact.getKey());
				if(null != stored && stored.getStatus() == Contact.OFL) {
					IMLoader.getContactList().removeContact(contact);
				}
			}
			IMLoader.getContactList().updateContact(contact);
			IMLoader.getDisplay().setCurrent(previousScreen);
		}
	}
	
	public static boolean hasForm(Contact contact) {
		if(null == contact) return false;
		return formsByContact.containsKey(contact.getKey());
	}
	
	public static void showFormFor(Contact c) {
		if(hasForm(c)) {
			IMLoader.getDisplay().setCurrent((MessageViewForm)formsByContact.get(c.getKey()));
		} else {
			IMLoader.getDisplay().setCurrent(new Alert("",Strings.instance.get("vmMes2"),null,AlertType.INFO));
		}
	}

	public void refresh() {
		String s = messages.elementAt(index) + "";
		messageItem.setText(s);
		int before = index;
		// With five messages and index 2, the title reads "2 < " + vmMn("3") + " > 2".
		int after = messages.size() - index - 1;
		String title = "";
		if(before > 0) {
			title += before + " < ";
		}
		title += Strings.instance.format("vmMn",String.valueOf(index + 1));
		if(after > 0) {
			title += " > " + after;
		}
		setTitle(title + "\n" + Strings.instance.get("vmFrm") + contact.getLabel());
		if(contact.isService()) {
			setTicker(new Ticker(Strings.instance.get("vmSm")));
		}
		
		// Next is offered only when a later message exists, and previous only when an earlier one
		// does.
		if(messages.size() == 1) {
			removeCommand(nextCommand);
			removeCommand(prevCommand);
		} else {
			if(index != messages.size() - 1) {
				addCommand(nextCommand);
			} else {
				removeCommand(nextCommand);
			}
			if(index != 0) {
				addCommand(prevCommand);
			} else {
				removeCommand(prevCommand);
			}
		}
	}
	
	public void redisplay() {
		IMLoader.getDisplay().setCurrent(this);
	}
	
	public void removeAndShow() {
		removeCurrent();
		// An emptied form has already switched to the earlier screen in removeCurrent; this then
		// moves on to the contact list.
		if(messages.size() == 0) {
			IMLoader.getContactList().showList();
		} else {
			IMLoader.getDisplay().setCurrent(this);
		}
	}
	
	/**
	 * Returns the live table itself, so changes made through it affect every lookup.
	 */
	public static Hashtable getForms() {
		return formsByContact;
	}
}
