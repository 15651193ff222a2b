/*
 * A key-to-text table of the program's UI strings, filled in the constructor and read through get
 * and format. The table is a static field, so each new Strings instance builds and replaces it.
 * Callers reach it through the public static instance, which IMLoader sets before any screen is
 * built. format puts String.valueOf(arg) in place of the first {%1}; for example, format("trMs8",
 * "X") gives "Connecting to X".
 */
package unnamed;

import java.util.Hashtable;

public class Strings {
    
    // constructors
    
    public Strings() {
        // 80 is only the starting capacity; the table grows if more entries are added.
        strings = new Hashtable(80);
        
        strings.put("err", "Error");
        strings.put("wrn", "Warning");
        strings.put("inf", "Information");    
    
        // Statuses
        strings.put("onl", "Online");
        strings.put("awy", "Away");
        strings.put("dnd", "DND");
        strings.put("n/a", "N/A");
        strings.put("inv", "Invisible");    
        strings.put("off", "Offline");   
        
        strings.put("cncl", "Cancel");
        strings.put("exit", "Exit");
        
        strings.put("clTop", "Contact List");
        strings.put("clSrv", "Services");
        strings.put("clsmc", "Send Message");
        strings.put("clvmc", "View Message");
        strings.put("clDtl", "Details");
        
        strings.put("vmCls", "Close");
        strings.put("vmRpl", "Reply");
        strings.put("vmRst", "Roster");
        strings.put("vmNxt", "Next");
        strings.put("vmPrv", "Prev");
        strings.put("vmMes1", "New message. You received message from {%1}");
        strings.put("vmMes2", "No Messages. There are no unread messages from this user");
        strings.put("vmSm", "System message");
        strings.put("vmFrm", "From: ");
        strings.put("vmMn", "mes #{%1}");
        
        strings.put("trTtl", "Service List");
        strings.put("trRst", "Roster");
        strings.put("trCnc", "Connect");
        strings.put("trDsc", "Disconnect");
        strings.put("trSts", "Status");        
        strings.put("trCfg", "Configure");
        strings.put("trCna", "Connect All");
        strings.put("trDca", "Disconnect All");
        strings.put("trStn", "Settings");
        strings.put("trAbt", "About");
            
        // Starts with a newline, so when appended to another message the reason appears on its own
        // line.
        strings.put("trMs1", "\nReason: ");
        strings.put("trMs2", "Connection to {%1} failed.");
        strings.put("trMs3", "All transports already connected");
        strings.put("trMs4", "Connecting to all configured services...");
        strings.put("trMs5", "All transports disconnected");
        strings.put("trMs6", "You are already connected to this transport");
        strings.put("trMs7", "Can`t connect. You must configure {%1} service at first");
        strings.put("trMs8", "Connecting to {%1}");
        
        strings.put("tcTtl", "Configuring {%1}");
        strings.put("tcSav", "Save");
        strings.put("tcLgn", "Login: ");
        strings.put("tcPwd", "Password: ");
        strings.put("tcEnc", "Encoding: ");
        
        strings.put("sdTtl", "Settings");
        strings.put("sdOp1", "Server polling rate (min): ");
        strings.put("sdOp2", "Online Only Mode: ");
        strings.put("sdEn", "Enabled");
        
        strings.put("smTtl", "Send to: {%1}");        
        strings.put("smSnd", "Send");        
        strings.put("smBck", "Back");     
        strings.put("smEm", "Can't send an empty message");
        strings.put("smMo", "Can't send a message to offline MSN user");
        
        strings.put("rdTtl", "Registration");        
        strings.put("rdReg", "Register");        
        strings.put("rdMs1", "Please enter your Licence Code: ");
        strings.put("rdMs2", "Wrong Licence. Licence code must consist of {%1} symbols");
        
        strings.put("gce", "Can`t connect to server. Please check your connection or try again later");
        strings.put("uce", "Unknown critical error");
        strings.put("t2f", "You can buy full-function, not limited version at the vendors web page.\n");
        
        strings.put("udTtl", "User details");
        
        strings.put("udNik", "Nick: ");
        strings.put("udId", "ID: ");
        strings.put("udTr", "Service: ");
        strings.put("udSt", "Status: ");
        
        strings.put("csTtl", "Change Status");        
        strings.put("csChg", "Change");        
        
        strings.put("pMs1", "Invalid command name: ");
        strings.put("pMs2", "Unsupported param name: ");
        strings.put("pMs3", "Paremer not set: paramName=");
        
        strings.put("gm1", "Registering,\nPlease wait... ");
        strings.put("gm2", "Logging in to server\nPlease wait...");
	    strings.put("gm3", "Invalid SessionID");
	    strings.put("gm4", "Connection to server lost, reconnecting...");
	    strings.put("gm5", "Disconnecting from server");
    }

    // Strings
    
    public String get(Object key) {
        // Returns null for an unknown key, and format then throws NullPointerException when it
        // searches the text.
        return (String)(Strings.strings.get(key));
    }
    
    public String format(Object key, Object arg) {
        int pos;
        String s = this.get(key);
        if ((pos = s.indexOf("{%1}")) == -1) {
            // Text without a placeholder is returned unchanged and arg is ignored.
            return s;
        }
        StringBuffer sb = new StringBuffer(s);
        // Only the first {%1} is replaced and any later ones stay as written; for example, "mes
        // #{%1}" with 3 gives "mes #3".
        sb.delete(pos, pos + "{%1}".length());
        // String.valueOf turns a null arg into the text "null".
        sb.insert(pos, String.valueOf(arg));
        return sb.toString();
    }
  
    // attributes
    
    public static Strings instance = null;
    private static Hashtable strings = null;
}
