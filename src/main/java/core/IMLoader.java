/*
 * The MIDlet entry point. Its constructor stores itself as the static instance and builds the
 * shared strings, controller, contact map, service list and contact list, and the static getters
 * hand these to the rest of the program. startApp either shows the current screen again or, on
 * first launch, starts fresh or restores a saved session. destroyApp stops timers and shuts down
 * the controller. If the service list still has pending work, it then blocks for up to ten
 * seconds, and wake, called by the gateway thread after each send, ends that wait early.
 */
package core;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ContactListScreen;
import unnamed.ContactMap;
import unnamed.ImageCache;
import unnamed.MainController;
import unnamed.MessageViewForm;
import unnamed.ReconnectManager;
import unnamed.ServiceListScreen;
import unnamed.SettingsStore;
import unnamed.Strings;

public class IMLoader extends MIDlet {
	
    // static
    
    private static IMLoader instance = null;
    
    // constructors
    
    public IMLoader() {
        // instance is set first because the ContactMap and ContactListScreen constructors reach
        // the controller and the map through the static getters, which read it.
        instance = this;
        Strings.instance = new Strings();
        // Order matters: ContactMap registers with getController() and ContactListScreen registers
        // with getContactMap(), so each of these must exist before the next is built.
        this.controller = new MainController();
        this.contactMap = new ContactMap();
        this.serviceList = new ServiceListScreen();
        this.contactList = new ContactListScreen();
        MessageViewForm.listenIncoming();
    }
    
    public void startApp() {
    	// When resuming after pauseApp, the service list is shown before the
    	// usual restore logic runs.
    	if ( paused ) getServiceList().show();
    	paused = false;
        Displayable current = Display.getDisplay(this).getCurrent();
        if (current == null) {
            // initial run - check if we have saved session
            String s = SettingsStore.getInstance().readSavedString(); 
            // A saved string without "_" is treated the same as no saved session.
            if (s == null || s.indexOf("_") == -1) {
                // either no saved session or broken values
            	this.controller.startWith("");
            } else {
            	// restore the session
            	ImageCache.preload();
            	this.controller.restore();
            }   	
        } else {
            // The app was paused and is now back
        	Display.getDisplay(this).setCurrent(current);
        }
    }
    
    /**
     * pauseApp sets this and startApp clears it; GateConnection reads it to park its retry loop
     * while the app is paused.
     */
    public static transient boolean paused = false;
    
    public void pauseApp() {
        paused = true;
    }
    
    public void destroyApp(boolean unconditional) {
        // An unconditional destroy returns at once, without stopping timers or shutting down the
        // controller.
        if ( unconditional ) {  // just quit
        	return;
        }
        Alert al = new Alert(null, Strings.instance.get("gm5"), null, AlertType.INFO);
        // The info alert stays on screen for 100000 ms, 100 seconds, while disconnecting runs.
        al.setTimeout(100000);
        IMLoader.getDisplay().setCurrent(al);
        ReconnectManager.getInstance().stopTimers();
        this.controller.shutdown();
        if ( !getServiceList().hasPending() ) {
       		return;
        } else {
        	// Waits up to 10000 ms on this monitor, and wake() can end the wait sooner. The list
        	// is cleared afterwards whether or not the pending work has finished.
        	synchronized ( this ) {
        		try { 
        			IMLoader.this.wait(10000);
        		} catch (Exception ex) {}
        	}
        	getServiceList().clearList();
        }
    }
    
    public void quit() {
    	destroyApp(false);
    	// With instance cleared, GateConnection's null checks skip listener calls and screen
    	// updates for any send that ends after exit.
    	instance = null;
        notifyDestroyed();
    }
    
    /**
     * Releases a thread waiting on this MIDlet's monitor, which is destroyApp's bounded wait.
     */
    public void wake() {
    	synchronized ( this ) {
    		try {
    			notify();
    		}
    		catch(Exception e)
    		{}
    	}
    }    
    
    public static final IMLoader getInstance() {
        return instance;
    }
    
    public static final Display getDisplay() {
        return Display.getDisplay(instance);
    }

    public static final MainController getController() {
        return instance.controller;
    }
    
    public static final ContactMap getContactMap() {
        return instance.contactMap;
    }
    
    public static final ContactListScreen getContactList() {
        return instance.contactList;
    }
    
    public static final ServiceListScreen getServiceList() {
        return instance.serviceList;
    }
    
    // attributes
    
    private final ContactListScreen contactList;
    private final ServiceListScreen serviceList;
    
    private final MainController controller;

    private final ContactMap contactMap;
    

}
