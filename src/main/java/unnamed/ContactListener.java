/*
 * Callbacks for contact added, updated, removed and refresh events; every body is empty.
 */
package unnamed;

public class ContactListener {

    public void onAdded(Contact c) {
    }

    public void onUpdated(Contact c) {
    }

    public void onRemoved(Contact c) {
    }

    public void onRefresh() {
    }

}
