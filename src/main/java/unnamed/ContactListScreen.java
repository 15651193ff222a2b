/*
 * An implicit LCDUI list of the contacts in the shared ContactMap, kept in step through the
 * ContactListener registered in the constructor. A parallel Vector, contactKeys, holds each row's
 * contact key at the same index, so every insert and delete changes both together. Rows are
 * ordered by status: non-offline contacts go to the top and offline ones to the bottom. Offline
 * contacts that have an open message form are placed just above the first other offline row.
 * Commands open the send box, the message view, the details form or the service list for the
 * selected row.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ContactListScreen extends List implements CommandListener {
    
    // static
   
    public static String title = Strings.instance.get("clTop");
    
    // constructors
    
    public ContactListScreen() {
        super(ContactListScreen.title, List.IMPLICIT);
        
        this.servicesCommand = new Command(Strings.instance.get("clSrv"), Command.BACK, 1);
        this.sendCommand = new Command(Strings.instance.get("clsmc"), Command.SCREEN, 2);
        this.viewCommand = new Command(Strings.instance.get("clvmc"), Command.SCREEN, 3);
        this.detailsCommand = new Command(Strings.instance.get("clDtl"), Command.SCREEN, 4);
        
        this.addCommand(this.sendCommand);
        
        this.addCommand(this.servicesCommand);
        this.addCommand(this.viewCommand);
        this.addCommand(this.detailsCommand);
        
        this.setCommandListener(this);
        
        // add contacts listener

        IMLoader.getContactMap().setListener(new ContactListener() {

            public void onAdded(Contact contact) {
                ContactListScreen.this.updateContact(contact);
            }
            
            public void onUpdated(Contact contact) {
            	ContactListScreen.this.updateContact(contact);
            }

            public void onRemoved(Contact contact) {
                ContactListScreen.this.removeContact(contact);
            }
            
            public void onRefresh() {
                ContactListScreen.this.clearList();
            }
        });
    }
    
    // Command listener
    
    public void commandAction(Command cmd, Displayable dsp) {
		// Selecting a row opens the message view if the contact already has a form, and the send
		// box otherwise.
		if ( cmd == List.SELECT_COMMAND ) {
			int i = getSelectedIndex();
            if (i == -1) {
                return;
            }
            String key = (String)this.contactKeys.elementAt(i);
            if (MessageViewForm.hasForm(IMLoader.getContactMap().getContact(key))) this.viewMessage();
            else
				this.sendMessage();
		} else if (cmd == this.sendCommand) {
            this.sendMessage();
        } else if (cmd == this.servicesCommand) {
            IMLoader.getServiceList().show();
        } else if (cmd == this.viewCommand) {
            this.viewMessage();
        } else if (cmd == this.detailsCommand) {
            this.showDetails();
        }
	 }
    
    private void sendMessage() {
        int i = this.getSelectedIndex();
        if (i == -1) {
            return;
        }
        String key = (String)this.contactKeys.elementAt(i);
        MessageBox.open(this, IMLoader.getContactMap().getContact(key));
    }
    
    private void viewMessage() {
        int i = this.getSelectedIndex();
        if (i == -1) {
            return;
        }
        String key = (String)this.contactKeys.elementAt(i);
        MessageViewForm.showFormFor(IMLoader.getContactMap().getContact(key));
    }
    
    /**
     * Placement rules. In online-only mode (SettingsForm.onlineOnly), offline contacts without an
     * open form are dropped. If the key is listed and the map's entry for it has a different
     * status from the one passed, the list is left unchanged. Otherwise the row is removed and
     * re-inserted by status.
     */
    public void updateContact(Contact contact) {
        if (null == contact) {
            return;
        }
        // i is the row currently holding this key, or -1 if the contact is not listed.
        int i = this.contactKeys.indexOf(contact.getKey());
        // The form check uses the map's stored contact for this key, not the object passed in.
        if (SettingsForm.onlineOnly && contact.getStatus() == Contact.OFL && !MessageViewForm.hasForm(IMLoader.getContactMap().getContact(contact.getKey()))) {
        	if ( i != -1 ) {
				super.delete(i);
				this.contactKeys.removeElementAt(i);
        	}
        	return;
        }
        
        /*
         * if contact already exist, and has another status - do nothing
        */
        if	( i != -1 && IMLoader.getContactMap().containsKey(contact.getKey()) && IMLoader.getContactMap().getContact((String)this.contactKeys.elementAt(i)).getStatus() != contact.getStatus()) return;        	
        
        // remove existing contact
        if (i != -1) {
			// The row is removed from the list and from contactKeys at the same index so the two
			// stay aligned.
			super.delete(i);
			this.contactKeys.removeElementAt(i);
        }
        
        // offline contacts go to the bottom, all others to the top of list
        if ( contact.getStatus() == Contact.OFL ) {
        	
        	// Example: rows [A online, B offline] and an offline C with a form; the loop stops at
        	// k=1 on B, giving [A, C, B].
        	if ( MessageViewForm.hasForm(contact) ) {
        		for ( int k=0; k < size(); k++ ) {
        			if (IMLoader.getContactMap().getContact((String)this.contactKeys.elementAt(k)).getStatus() == Contact.OFL) {
        				this.contactKeys.insertElementAt(contact.getKey(), k);
                    	super.insert(k, contact.getLabel(), ImageCache.getContactImage(contact));
                        return;
                	}
        		}
        	}
        	
           	// Reached when there is no form or no other offline row exists; the contact is
           	// appended at the bottom.
           	this.contactKeys.addElement(contact.getKey());
        	super.append(contact.getLabel(), ImageCache.getContactImage(contact));
        }
        else {    	
        // Non-offline contacts always go to row 0, so the latest update shows first.
        this.contactKeys.insertElementAt(contact.getKey(), 0);
        super.insert(0, contact.getLabel(), ImageCache.getContactImage(contact));
        }
    }
    
    public void removeContact(Contact contact) {
        if (null == contact) {
            return;
        }
        int i = this.contactKeys.indexOf(contact.getKey());
        if (i != -1) {
            this.delete(i);
            this.contactKeys.removeElementAt(i);
        }
    }
    
    public void showList() {
        IMLoader.getDisplay().setCurrent(this);
    }
    
    public void clearList() {
        // Deleting from the last index down keeps the remaining indices valid in both the list and
        // contactKeys.
        for (int i = this.size() - 1; i >= 0; i--) {
            // list
            this.delete(i);
            // keys
            this.contactKeys.removeElementAt(i);
        }
    }
    
    public void refreshIcon(Contact contact) {
        int i = this.contactKeys.indexOf(contact.getKey());
        if (i == -1) {
            return;
        }
        // The row keeps its text and only the image is refreshed, from the map's stored contact.
        Image img = ImageCache.getContactImage(IMLoader.getContactMap().getContact(contact.getKey()));
        this.set(i, this.getString(i), img);
    }
    
    public void showDetails() {
        int i = this.getSelectedIndex();
        if (i == -1) {
            return;
        }
        String key = (String)this.contactKeys.elementAt(i);
        new UserDetailForm(this, IMLoader.getContactMap().getContact(key));
    }
    
    public void refreshAll() {
        this.clearList();
        // Hashtable enumeration order is unspecified, so the order within each status group
        // follows it.
        for (Enumeration keys =
                IMLoader.getContactMap().keys();
                keys.hasMoreElements();
                ) {
            Contact contact = (Contact)IMLoader.getContactMap().get(keys.nextElement());
            this.updateContact(contact);
        }
    }
    
    // attributes
    private Command sendCommand, servicesCommand, viewCommand, detailsCommand;
    /**
     * Contact keys aligned by index with the list rows.
     */
    private Vector contactKeys = new Vector();
}
