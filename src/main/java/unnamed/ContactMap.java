/*
 * A Hashtable of contacts keyed by Contact.getKey. It is fed by a ViewListener registered on the
 * controller and reports each change to a single ContactListener. A full contact change replaces
 * the stored object, while a status change updates the stored object in place, so anyone holding
 * it sees the new status. The controller must exist before this map is constructed.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;

public class ContactMap extends Hashtable  {
    
    // constructors
    
    public ContactMap() {
        super();
        
        IMLoader.getController().addViewListener(new ViewListener() {
            
            public void onContactChanged(Contact contact) {
                if (null == contact) {
                    return;
                }
                // For a known key, the entry is replaced and onUpdated fires, so the list
                // re-places the row. An unknown key goes through addContact, which fires onAdded.
                if (ContactMap.this.containsKey(contact.getKey())) {
                	ContactMap.this.put(contact.getKey(), contact);
                	if (null != ContactMap.this.listener ) ContactMap.this.listener.onUpdated(contact);
                }
                else ContactMap.this.addContact(contact);                	 
            }
            
            public void onContactStatus(Contact c) {
            	// Status reports for keys not in the map are ignored, and only the status is
            	// copied, so the stored label stays the same.
            	if ( null == c || !ContactMap.this.containsKey(c.getKey()) ) return; 
            	Contact contact = (Contact)ContactMap.this.get(c.getKey());
            	contact.setStatus(c.getStatus());
				ContactMap.this.put(c.getKey(), contact);
                if (null != ContactMap.this.listener ) ContactMap.this.listener.onUpdated(contact);
            }
        });
    }
    
    // public
    
    public void setListener(ContactListener listener) {
        this.listener = listener;
    }
    
    public Contact getContact(String key) {
        return (Contact)this.get(key);
    }
    
    public synchronized void addContact(Contact contact) {
        // A null contact is ignored. A duplicate key replaces the earlier entry but still fires
        // onAdded rather than onUpdated.
        if (null == contact) return;
        this.put(contact.getKey(), contact);
        if (null != this.listener ) this.listener.onAdded(contact);
    }
    
    /**
     * Fires onRemoved once for each contact removed for that transport.
     */
    public synchronized void removeByTransport(char transport) {
    	for ( Enumeration keys=keys(); keys.hasMoreElements(); ) {
    		Object key = keys.nextElement();
    		Contact contact = (Contact)this.get(key);
    		if ( contact != null && contact.getTransport() == transport ) {
    			remove(key);
    			if (null != this.listener ) this.listener.onRemoved(contact);
    		}
    	}
    }

    public void clear() {
        super.clear();
        // onRefresh lets the contact list empty itself to match.
        if (null != this.listener) this.listener.onRefresh();
    }
    
    // attributes
    private ContactListener listener = null;
}
