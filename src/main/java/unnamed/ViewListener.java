/*
 * Callbacks for view events: filling names, transport status and errors, contact changes and
 * status, incoming and plain messages; every body is empty.
 */
package unnamed;

import java.util.Hashtable;

public class ViewListener {
    
    public void populate(Hashtable names) {
    }
    
    public void updateStatus(char transport, byte status) {
        
    }
    
    public void showError(char transport, String error) {
        
    }
    
    public void onContactChanged(Contact contact) {
        
    }
    
    public void onContactStatus(Contact contact) {
        
    }
    
    public void onMessage(Contact from, String text) {
        
    }
    
    public void showMessage(String message) {
        
    }
    
}
