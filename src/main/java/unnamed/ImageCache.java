package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static image table keyed "status_<status>_tr_<transport>", with a "_msg" variant, plus
 * "_tr_<transport>_connecting". Lookups for keys not yet loaded return null.
 */
public class ImageCache extends Thread {

    private static Hashtable images = new Hashtable();
    private static boolean loaded = false;

    public static Image loadImage(String name) {
        Image img = null;

        try {
            // Returns null when the resource cannot be read with IOException.
            img = Image.createImage(name);
        } catch (IOException e) {
        }

        return img;
    }

    public static Image getContactImage(Contact c) {
        if (null == c) {
            return null;
        }

        // The "_msg" image is used while a MessageViewForm exists for the contact.
        if (MessageViewForm.hasForm(c)) {
            return (Image) images.get("status_" + c.getStatus() + "_tr_"
                    + c.getTransport() + "_msg");
        } else {
            return (Image) images.get("status_" + c.getStatus() + "_tr_"
                    + c.getTransport());
        }
    }

    public static Image getStatusImage(char transport, byte status) {
        return (Image) images.get("status_" + status + "_tr_" + transport);
    }

    public static Image getConnectingImage(char transport) {
        return (Image) images.get("_tr_" + transport + "_connecting");
    }

    /**
     * Offline images load at once. The rest load on a background thread, and loaded is only set
     * when that thread finishes.
     */
    public static void preload() {
        if (loaded)
            return;

        cacheStatusImages(MainController.TRANSPORT_A, Contact.OFL);
        cacheStatusImages(MainController.TRANSPORT_F, Contact.OFL);
        cacheStatusImages(MainController.TRANSPORT_B, Contact.OFL);
        cacheStatusImages(MainController.TRANSPORT_G, Contact.OFL);

        new ImageCache().start();
    }

    public void run() {
        Vector transports = new Vector();
        transports.addElement(MainController.TRANSPORT_B);
        transports.addElement(MainController.TRANSPORT_F);
        transports.addElement(MainController.TRANSPORT_A);
        transports.addElement(MainController.TRANSPORT_G);

        Vector statuses = new Vector();
        statuses.addElement(new Byte(Contact.ONL));
        statuses.addElement(new Byte(Contact.AWY));
        statuses.addElement(new Byte(Contact.DND));
        statuses.addElement(new Byte(Contact.NA));
        statuses.addElement(new Byte(Contact.INV));

        for (int j = 0; j < statuses.size(); j++) {
            byte status = ((Byte) statuses.elementAt(j)).byteValue();

            for (int i = 0; i < transports.size(); i++) {
                Character transport = (Character) transports.elementAt(i);

                byte s = status;

                // == compares references. It matches because the vector holds the TRANSPORT_A
                // object itself. Every status in this loop is stored for TRANSPORT_A under status
                // 1.
                if (transport == MainController.TRANSPORT_A
                        && s != Contact.OFL) {
                    s = Contact.ONL;
                }

                cacheStatusImages(transport, s);

                // Connecting images are loaded once per transport, on the first status pass.
                if (j == 0) {
                    // The table takes no null, so an image that could not be read is left out.
                    Image img = loadImage("/"
                                    + MainController.getPrefix(transport
                                            .charValue()) + "_conn.png");
                    if (null != img) images.put("_tr_" + transport + "_connecting", img);
                }
            }
        }

        loaded = true;
    }

    private static void cacheStatusImages(Character transport, byte status) {
        String st = Contact.statusCode(status);
        // Status NA uses "na" in the file name in place of statusCode's result.
        if (status == Contact.NA) {
            st = "na";
        }

        String prefix = "/"
                + MainController.getPrefix(transport.charValue()) + "_"
                + st;

        // Lowercased before the suffixes are added, so "M.png" keeps its capital M.
        prefix = prefix.toLowerCase();

        // The table takes no null, so an image that could not be read is left out and its
        // lookup gives null.
        Image img = loadImage(prefix+".png");
        if (null != img) images.put("status_" + status + "_tr_" + transport, img);
        img = loadImage(prefix+"M.png");
        if (null != img) images.put("status_" + status + "_tr_" + transport + "_msg", img);
                
    }

}
