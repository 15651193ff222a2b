/*
 * Lists the gate's transports with status images and turns list commands into controller calls. A
 * ViewListener registered at construction rebuilds the rows when the controller reports names and
 * refreshes a row's image on each status change. It also shows error and message alerts over this
 * list. Commands map the selected row back to its transport through keyOf, then connect,
 * disconnect, open the status chooser or open the credentials form. setMarked marks this title and
 * the contact list title together while the pending flag is set.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * One row per transport, labelled with the controller's name for it. Rows are matched back to
 * transports by that text, so a row only updates if its text equals getName.
 */
public class ServiceListScreen extends List implements CommandListener {
    
    /**
     * Read once when the class loads; setMarked prefixes it with " *" and restores it.
     */
    public static final String title = Strings.instance.get("trTtl");
    
    /**
     * In MIDP a lower priority number places a command earlier in the menu, so roster comes first
     * and exit last.
     */
    private Command rosterCommand = new Command(Strings.instance.get("trRst"), Command.BACK, 1);
    private Command connectCommand = new Command(Strings.instance.get("trCnc"), Command.SCREEN, 2);
    private Command disconnectCommand = new Command(Strings.instance.get("trDsc"), Command.SCREEN, 3);
    private Command statusCommand = new Command(Strings.instance.get("trSts"), Command.SCREEN, 4);
    private Command configCommand = new Command(Strings.instance.get("trCfg"), Command.SCREEN, 5);
    private Command connectAllCommand = new Command(Strings.instance.get("trCna"), Command.SCREEN, 6);
    private Command disconnectAllCommand = new Command(Strings.instance.get("trDca"), Command.SCREEN, 7);
    private Command settingsCommand = new Command(Strings.instance.get("trStn"), Command.SCREEN, 10);
    private Command aboutCommand = new Command(Strings.instance.get("trAbt"), Command.SCREEN, 20);
    private Command exitCommand = new Command(Strings.instance.get("exit"), Command.EXIT, 100);
    
    /**
     * True exactly while both titles carry the " *" prefix.
     */
    private boolean titleMarked = false;
    
    public ServiceListScreen() {
        // As an IMPLICIT list, choosing a row sends List.SELECT_COMMAND to commandAction.
        super(title, Choice.IMPLICIT);
        
        this.addCommand(this.rosterCommand);
        this.addCommand(this.connectCommand);
        this.addCommand(this.disconnectCommand);
        this.addCommand(this.statusCommand);
        this.addCommand(this.configCommand);
        this.addCommand(this.connectAllCommand);
        this.addCommand(this.disconnectAllCommand);
        this.addCommand(this.settingsCommand);
        this.addCommand(this.aboutCommand);
        this.addCommand(this.exitCommand);
        this.setCommandListener(this);
        
        // The listener stays registered with the controller and refers back to this screen.
        // populate() rebuilds every row from scratch.
        IMLoader.getController().addViewListener(new ViewListener() {
            
            private final ServiceListScreen screen = ServiceListScreen.this;
            
            public void populate(Hashtable names) {
                this.screen.clearList();
                
                // Keys are Character transport keys. Rows come out in Hashtable enumeration order,
                // not the order entries were added.
                for (Enumeration keys = names.keys(); keys.hasMoreElements(); ) {
                    Object key = keys.nextElement();
                    
                    // Every row starts with the offline image. The text must be the name the
                    // controller reports, or indexOf and keyOf will not find this row later.
                    this.screen.append(""+names.get(key), ImageCache.getStatusImage(((Character) key).charValue(), Contact.OFL));
                }
                
                // The rebuilt list becomes current whatever was on screen before.
                IMLoader.getDisplay().setCurrent(this.screen);
            }
            
            public void updateStatus(char transport, byte status) {
                // Every transport status change redraws the row and then switches to the contact
                // list.
                this.screen.updateItem(transport, status);
                IMLoader.getContactList().showList();
            }
            
            public void showError(char transport, String text) {
                // The transport is disabled before the alert is shown, so the error leaves it
                // switched off.
                IMLoader.getController().setEnabled(transport, false);
                // A null text gives no suffix, only the formatted trMs2 line.
                String errorSuffix = ((null == text) ? "" : Strings.instance.get("trMs1")+text);
                Alert alert = new Alert(Strings.instance.get("err"), Strings.instance.format("trMs2", IMLoader.getController().getName(transport))+errorSuffix, null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                IMLoader.getDisplay().setCurrent(alert, this.screen);
            }
            
            public void showMessage(String text) {
                // All general messages, not only errors, appear under the "err" title.
                Alert alert = new Alert(Strings.instance.get("err"), text, null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                IMLoader.getDisplay().setCurrent(alert, this.screen);
            }
            
        });
        
    }
    
    public void commandAction(Command c, Displayable s) {
        if(c == this.settingsCommand) {
            SettingsForm.show(this);
            return;
        }
        
        if(c == this.aboutCommand) {
            try {
                Alert alert = new Alert(Strings.instance.get("trAbt"));
                // The text is built from the application properties, and the info URL loses its
                // first seven characters. If a property is missing, the exception is caught and no
                // alert appears.
                alert.setString(IMLoader.getInstance().getAppProperty("MIDlet-Name")+" for MIDP devices\nversion "+IMLoader.getInstance().getAppProperty("MIDlet-Version")+"\n\n"+"\u00a9 "+IMLoader.getInstance().getAppProperty("MIDlet-Vendor")+" "+IMLoader.getInstance().getAppProperty("MIDlet-Date")+"\n\n"+"You can buy a Licence Code at "+IMLoader.getInstance().getAppProperty("MIDlet-Info-URL").substring(7));
                alert.setImage(ImageCache.loadImage("/implus.png"));
                alert.setTimeout(Alert.FOREVER);
                IMLoader.getDisplay().setCurrent(alert);
            } catch(Exception e) {
            }
            
            return;
        }
        
        if(c == this.exitCommand) {
            // Exit needs no selected row, so it is checked before the selection test.
            IMLoader.getInstance().quit();
            return;
        }
        
        // Every command below acts on the selected row. With no selection, for example an empty
        // list, nothing happens.
        if(this.getSelectedIndex() == -1) {
            return;
        }
        
        // The transport is found from the row text, so this depends on the row still holding the
        // controller's name.
        char transport = IMLoader.getController().keyOf(this.getString(this.getSelectedIndex()));
        
        // Choosing a row opens the status chooser for a connected transport and starts a login for
        // the others.
        if(c == List.SELECT_COMMAND) {
            if(IMLoader.getController().isConnected(transport)) {
                new StatusChooser(this, transport);
            } else {
                this.connect(transport);
            }
        } else if(c == this.rosterCommand) {
            IMLoader.getContactList().showList();
        } else if(c == this.connectCommand) {
            this.connect(transport);
        } else if(c == this.disconnectCommand) {
            this.disconnect(transport);
        } else if(c == this.connectAllCommand) {
            
            // Stops at the first row that is not connected. An empty list counts as all connected,
            // so connectAll is not called.
            boolean allConnected = true;
            for(int i = 0; i < this.size(); i++) {
                char key = IMLoader.getController().keyOf(this.getString(i));
                if(!IMLoader.getController().isConnected(key)) {
                    allConnected = false;
                    break;
                }
            }
            
            if(allConnected) {
                // This alert uses the default timeout and then returns to this list.
                Alert alert = new Alert("", Strings.instance.get("trMs3"), null, AlertType.INFO);
                IMLoader.getDisplay().setCurrent(alert, this);
            } else {
                Alert alert = new Alert("", Strings.instance.get("trMs4"), null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                // The alert is shown before connectAll runs. Once dismissed, it leads to the
                // contact list screen, not this list.
                IMLoader.getDisplay().setCurrent(alert, IMLoader.getContactList());
                IMLoader.getController().connectAll();
            }
            
        } else if(c == this.disconnectAllCommand) {
            // disconnectAll returns without waiting for the gate, and the alert uses the default
            // timeout.
            IMLoader.getController().disconnectAll();
            Alert alert = new Alert("", Strings.instance.get("trMs5"), null, AlertType.INFO);
            IMLoader.getDisplay().setCurrent(alert);
        } else if(c == this.configCommand) {
            // Credentials are edited for the selected transport even while it is connected.
            IMLoader.getDisplay().setCurrent(new CredentialsForm(this, transport));
        } else if(c == this.statusCommand) {
            new StatusChooser(this, transport);
        }
    }
    
    public void show() {
        IMLoader.getDisplay().setCurrent(this);
    }
    
    public void clearList() {
        // Deleting from the last index down keeps the indexes of the rows still to be deleted
        // valid.
        for(int i = this.size() - 1; i >= 0; i--) {
            this.delete(i);
        }
    }
    
    public void connect(char transport) {
        // Connects with status id -1, passed unchanged to setStatus.
        this.tryConnect(transport, (byte) -1);
    }
    
    /**
     * Three cases: already connected gives a notice only; no stored credentials gives a prompt;
     * otherwise a waiting alert is shown and the connection is started with statusId.
     */
    public void tryConnect(char transport, byte statusId) {
        if(IMLoader.getController().isConnected(transport)) {
            Alert alert = new Alert(IMLoader.getController().getName(transport), Strings.instance.get("trMs6"), null, AlertType.INFO);
            // Goes to the contact list after the notice, as the login case does.
            IMLoader.getDisplay().setCurrent(alert, IMLoader.getContactList());
        } else if(!SettingsStore.getInstance().hasCredentials(transport)) {
            Alert alert = new Alert("", Strings.instance.format("trMs7", IMLoader.getController().getName(transport)), null, AlertType.INFO);
            // Returns to whatever was on screen, which may be a chooser rather than this list.
            IMLoader.getDisplay().setCurrent(alert, IMLoader.getDisplay().getCurrent());
        } else {
            Alert alert = new Alert("", Strings.instance.format("trMs8", IMLoader.getController().getName(transport)), null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            IMLoader.getDisplay().setCurrent(alert, IMLoader.getContactList());
            // The alert is shown first, then setStatus queues the Auth packet and sets the row's
            // connecting image.
            IMLoader.getController().setStatus(transport, statusId);
        }
    }
    
    /**
     * Logs the transport out at the gate, then shows the contacts or this list as applyState does.
     */
    public void disconnect(char transport) {
        // For a connected transport, setStatus marks it OFL at once, so applyState reads it as not
        // connected and disables it. For one already off, setStatus does nothing and the transport
        // is disabled all the same.
        IMLoader.getController().setStatus(transport, Contact.OFL);
        this.applyState(transport);
    }
    
    public void applyState(char transport) {
        // The enabled flag is set to the current connection state. If no transport stays enabled,
        // this list is shown instead of the contacts.
        IMLoader.getController().setEnabled(transport, IMLoader.getController().isConnected(transport));
        if(IMLoader.getController().anyEnabled()) {
            IMLoader.getContactList().showList();
        } else {
            this.show();
        }
    }
    
    /**
     * Returns the first row whose text equals the transport's name, or -1 if none does.
     */
    private int indexOf(char transport) {
        // getName falls back to the letter, so an unnamed transport matches only a row whose text
        // is that letter.
        String name = IMLoader.getController().getName(transport);
        int rc = -1;
        for(int i = 0; i < this.size(); i++) {
            if(this.getString(i).equals(name)) {
                rc = i;
                break;
            }
        }
        
        return rc;
    }
    
    public void updateItem(char transport, byte statusId) {
        int index = this.indexOf(transport);
        // A transport with no row is ignored.
        if(index == -1) {
            return;
        }
        
        // Both text and image are replaced, and the text is set again from the current name.
        super.set(index, IMLoader.getController().getName(transport), ImageCache.getStatusImage(transport, statusId));
    }
    
    public void refreshItem(char transport) {
        int index = this.indexOf(transport);
        // A transport with no row is ignored.
        if(index == -1) {
            return;
        }
        
        // Called from MainController.setStatus when a login is sent; the connecting image stays
        // until updateItem sets the reported status.
        super.set(index, IMLoader.getController().getName(transport), ImageCache.getConnectingImage(transport));
    }
    
    /**
     * The title mark is set while the gate connection still has a packet to send.
     */
    public boolean hasPending() {
        // Reports the local flag only. MainController.shutdown sets it through setMarked.
        return this.titleMarked;
    }
    
    public void setMarked(boolean mark) {
        // Returning on no change keeps the " *" prefix from being added twice.
        if(mark == this.titleMarked) {
            return;
        }
        
        this.titleMarked = mark;
        
        // Both this title and the contact list title are marked or unmarked together.
        if(this.titleMarked) {
            // The prefix is added to the stored title constants, so repeated marks cannot stack.
            this.setTitle(" *"+title);
            IMLoader.getContactList().setTitle(" *"+ContactListScreen.title);
        } else {
            this.setTitle(title);
            IMLoader.getContactList().setTitle(ContactListScreen.title);
        }
    }
    
}
