/*
 * Connects the screens to the gate. User actions such as registering, status changes, messages and
 * polls become text packets queued on a GateConnection. Each answer is split into lines, and every
 * line is parsed and turned into an event for the registered ViewListeners. Three tables keyed by
 * transport Character hold the shared state: the names from the gate's transport list, the last
 * status reported, and the enabled transports that form the saved session string. startWith or
 * restore must run first, because they create the connection that every later send uses. The
 * gate's Id answer then fixes the session id and saves it.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Talks to the gate for the screens: owns the GateConnection, sends the user's requests as gate
 * packets and hands every command of the gate's answers to the registered ViewListeners.
 */
public class MainController implements GateListener {
    
    // static
    
    public static final Character TRANSPORT_A = new Character('A');
    public static final Character TRANSPORT_B = new Character('B');
    public static final Character TRANSPORT_F = new Character('F');
    public static final Character TRANSPORT_G = new Character('G');
    
    /**
     * The image file prefix of a transport: "/<prefix>_<status>.png".
     */
    public static String getPrefix(char transport) {
        // Only these four letters have named prefixes. Any other letter is used as its own prefix,
        // so 'X' gives "X".
        switch (transport) {
            case 'A': return "aim";
            case 'B': return "msn";
            case 'F': return "icq";
            case 'G': return "jabber";
        }
        return "" + transport;
    }
    
    // public
    
    public void addViewListener(ViewListener listener) {
        this.listeners.addElement(listener);
    }
    
    /**
     * Registers a session with the gate; "" asks for a new one.
     */
    public void startWith(String sessionId) {
        ImageCache.preload();
        // "gm1" is the Strings key of the notice shown while registering; restore passes "gm2"
        // instead.
        this.register(sessionId, "gm1");
    }
    
    /**
     * Registers again with the saved session id, "sid_<enabled letters>".
     */
    public void restore() {
        String saved = SettingsStore.getInstance().readSavedString();
        // The id is split at the last '_', so the id itself may contain '_'. For example, "abc_AG"
        // enables A and G and registers again as "abc".
        int pos = saved.lastIndexOf('_');
        for (int i = pos + 1; i < saved.length(); i++) {
            this.enabled.put(new Character(saved.charAt(i)), Boolean.TRUE);
        }
        this.register(saved.substring(0, pos), "gm2");
    }
    
    /**
     * Logs everything out at the gate and forgets the session, so the next start is fresh.
     */
    public void shutdown() {
        // Marks the list and contact titles as pending before the logout packet is queued.
        IMLoader.getServiceList().setMarked(true);
        this.send("St st(OFL)");
        // Clearing the saved string keeps restore from finding this session again.
        SettingsStore.getInstance().writeSavedString("");
    }
    
    public void poll() {
        // Queues an empty packet, which carries no request; any answer still arrives through
        // onResponse.
        this.send("");
    }
    
    public String getName(char transport) {
        String name = (String) this.names.get(new Character(transport));
        // A transport the gate never named shows as its letter, so 'Q' gives "Q".
        return (null == name) ? "" + transport : name;
    }
    
    /**
     * The transport whose name is given, or 0 when no transport has that name.
     */
    public char keyOf(String name) {
        // Returns the first match in Hashtable enumeration order. A name that equals no value, or
        // a null name, gives 0.
        for (Enumeration keys = this.names.keys(); keys.hasMoreElements(); ) {
            Character key = (Character) keys.nextElement();
            if (this.names.get(key).equals(name)) {
                return key.charValue();
            }
        }
        return 0;
    }
    
    public boolean isConnected(char transport) {
        // A transport with no status entry counts as OFL, so it is not connected.
        return this.getStatus(transport) != Contact.OFL;
    }
    
    public byte getStatus(char transport) {
        Byte status = (Byte) this.statuses.get(new Character(transport));
        return (null == status) ? Contact.OFL : status.byteValue();
    }
    
    /**
     * -1 means ONL. A transport that is off logs in with its stored credentials; one that is on
     * changes its status; OFL logs it out at once.
     */
    public void setStatus(char transport, byte status) {
        // The value -1 lets callers ask for a plain login without picking a status.
        if (status == -1) {
            status = Contact.ONL;
        }
        if (!this.isConnected(transport)) {
            if (status == Contact.OFL) {
                return;
            }
            // The stored login and password are sent in the Auth packet. The password is XORed
            // with the current session id and hex-encoded, and enc defaults to "0" when none was
            // stored.
            Hashtable data = SettingsStore.getInstance().loadSettings(transport);
            String password = (String) data.get("password");
            String enc = (String) data.get("enc");
            this.send(new StringBuffer().append("Auth tr(").append(transport)
                .append(") lgn(").append(MessageParser.escapeSpecial((String) data.get("login")))
                .append(") pwd(").append(MessageParser.toHex(MessageParser.xorWith(password, this.gate.getSessionId())))
                .append(") enc(").append((null == enc) ? "0" : enc)
                .append(") st(").append(MessageParser.escapeSpecial(Contact.statusCode(status)))
                .append(")").toString());
            // The row shows the connecting image until the gate's St answer updates it through
            // updateStatus.
            IMLoader.getServiceList().refreshItem(transport);
            // Enabling also rewrites the saved session, so a later restore logs this transport in
            // again.
            this.setEnabled(transport, true);
        } else {
            // A connected transport only changes status. For OFL its local state is dropped at
            // once, without waiting for the gate's answer.
            this.send("St tr(" + transport + ") st(" + MessageParser.escapeSpecial(Contact.statusCode(status)) + ")");
            if (status == Contact.OFL) {
                this.goOffline(transport);
            }
        }
    }
    
    public void setEnabled(char transport, boolean enable) {
        if (enable) {
            this.enabled.put(new Character(transport), Boolean.TRUE);
        } else {
            this.enabled.remove(new Character(transport));
        }
        // Every change rewrites the saved string, and saveSession skips this while no session id
        // is held yet.
        this.saveSession();
    }
    
    public boolean anyEnabled() {
        return !this.enabled.isEmpty();
    }
    
    /**
     * Logs in every transport that has credentials and is off.
     */
    public void connectAll() {
        for (Enumeration keys = this.names.keys(); keys.hasMoreElements(); ) {
            char transport = ((Character) keys.nextElement()).charValue();
            // Only transports the gate listed in names are tried, and only those with stored
            // credentials.
            if (!this.isConnected(transport) && SettingsStore.getInstance().hasCredentials(transport)) {
                this.setStatus(transport, (byte) -1);
            }
        }
    }
    
    public void disconnectAll() {
        for (Enumeration keys = this.names.keys(); keys.hasMoreElements(); ) {
            char transport = ((Character) keys.nextElement()).charValue();
            if (this.isConnected(transport)) {
                this.setStatus(transport, Contact.OFL);
            }
        }
    }
    
    public void sendText(Contact contact, String text) {
        this.send("Msg tr(" + contact.getTransport() + ") id(" + MessageParser.escapeSpecial(contact.getId())
            + ") text(" + MessageParser.escapeSpecial(text) + ")");
        // Sending a message raises the reconnect level for its transport.
        ReconnectManager.getInstance().setLevel(contact.getTransport(), ReconnectManager.LVL_STRONG);
    }
    
    // GateListener
    
    public void onResponse(String content) {
        boolean lost = false;
        // Each line is one command. If one line throws a RuntimeException, its message is shown
        // and the lines after it are still handled.
        Vector lines = split(content, '\n');
        for (int i = 0; i < lines.size(); i++) {
            try {
                lost |= this.handle(new MessageParser((String) lines.elementAt(i)));
            } catch (RuntimeException e) {
                this.fire(SHOW_MESSAGE, (char) 0, (byte) 0, e.getMessage(), null);
            }
        }
        if (lost) {
            // The gate lost the session: the transports that were on log in again.
            this.notice("gm3");
            // statuses were cleared when the session was lost, so every enabled transport is not
            // connected here and goes through the full Auth login again.
            for (Enumeration keys = this.enabled.keys(); keys.hasMoreElements(); ) {
                this.setStatus(((Character) keys.nextElement()).charValue(), (byte) -1);
            }
        }
    }
    
    public void onError(String error) {
        // registered turns true only on the first Id answer. Before that, the error gets its own
        // form instead of a listener message.
        if (!this.registered) {
            new MessageForm(error);
        } else {
            this.fire(SHOW_MESSAGE, (char) 0, (byte) 0, Strings.instance.get("gm4"), null);
        }
    }
    
    // private
    
    private void register(String sessionId, String notice) {
        this.notice(notice);
        // Every register builds a new connection, which replaces any earlier one.
        this.gate = new GateConnection(this);
        this.gate.setSessionId(sessionId);
        // The first packet tells the gate the MIDlet-Version from the application properties.
        this.send("Id ver(" + MessageParser.escapeSpecial(IMLoader.getInstance().getAppProperty("MIDlet-Version")) + ")");
    }
    
    /**
     * Shows the text in an alert after the screens that are already on their way.
     */
    private void notice(String key) {
        Alert alert = new Alert("", Strings.instance.get(key), null, AlertType.INFO);
        // The alert stays until the user dismisses it, and then the display returns to the screen
        // that was current.
        alert.setTimeout(Alert.FOREVER);
        IMLoader.getDisplay().setCurrent(alert);
    }
    
    private void send(String packet) {
        try {
            // An exception from enqueue is dropped, so callers carry on as if the packet had been
            // queued.
            this.gate.enqueue(packet);
        } catch (Exception e) {
        }
    }
    
    private void saveSession() {
        if ("".equals(this.gate.getSessionId())) {
            return;
        }
        // For session "abc" with A and G enabled this writes "abc_AG". The letter order follows
        // Hashtable enumeration.
        StringBuffer saved = new StringBuffer(this.gate.getSessionId()).append('_');
        for (Enumeration keys = this.enabled.keys(); keys.hasMoreElements(); ) {
            saved.append(keys.nextElement());
        }
        SettingsStore.getInstance().writeSavedString(saved.toString());
    }
    
    /**
     * The transport is off: its contacts go and it no longer keeps polling up.
     */
    private void goOffline(char transport) {
        this.statuses.put(new Character(transport), new Byte(Contact.OFL));
        // The transport's contacts are removed from the map. The reconnect level set next stops
        // reconnecting it.
        IMLoader.getContactMap().removeByTransport(transport);
        ReconnectManager.getInstance().setLevel(transport, ReconnectManager.LVL_ALWAYS_OFF);
    }
    
    /**
     * Acts on one gate command. Returns true when it tells that the gate lost the session.
     */
    private boolean handle(MessageParser command) {
        String type = command.getType();
        boolean hasTransport = command.hasValue("tr");
        // A command without tr gets transport 0.
        char transport = hasTransport ? command.getTransport() : 0;
        if ("Id".equals(type)) {
            // held is the id used before this answer. On a fresh start it is "", so adopting the
            // new id is not a loss.
            String sessionId = command.getSid();
            String held = this.gate.getSessionId();
            this.registered = true;
            this.gate.setSessionId(sessionId);
            // The connection URL is rebuilt for the new session before the session is saved.
            this.gate.buildUrl("/session");
            this.saveSession();
            // A different non-empty id means the gate started a new session. Contacts and statuses
            // are wiped, and the true result makes onResponse log the enabled transports in again.
            if (!"".equals(held) && !held.equals(sessionId)) {
                IMLoader.getContactMap().clear();
                this.statuses.clear();
                return true;
            }
        } else if ("Transp".equals(type)) {
            this.names.clear();
            // trlst is ';'-separated "letter:name" entries. "A:AIM" maps 'A' to "AIM", while
            // "AB:x" is skipped because its ':' is not at index 1.
            Vector entries = split((String) command.getValue("trlst"), ';');
            for (int i = 0; i < entries.size(); i++) {
                String entry = (String) entries.elementAt(i);
                if (entry.indexOf(':') == 1) {
                    this.names.put(new Character(entry.charAt(0)), entry.substring(2));
                }
            }
            // The names table itself is handed to the listeners, not a copy.
            this.fire(POPULATE, (char) 0, (byte) 0, this.names, null);
        } else if ("St".equals(type)) {
            byte status = Contact.parseStatus(command.getStatus());
            // A St command with an id is a contact's status. Without an id it is the transport's
            // own status, and listeners hear of it only when it differs from the stored one.
            if (command.hasValue("id")) {
                this.fire(CONTACT_STATUS, transport, status, new Contact(transport, command.getId(), command.getId(), status), null);
            } else if (status != this.getStatus(transport)) {
                // login is true when the transport goes from OFL to any other status. Only that
                // first change raises the reconnect level.
                boolean login = !this.isConnected(transport);
                this.statuses.put(new Character(transport), new Byte(status));
                this.fire(STATUS, transport, status, null, null);
                if (status == Contact.OFL) {
                    this.goOffline(transport);
                } else if (login) {
                    ReconnectManager.getInstance().setLevel(transport, ReconnectManager.LVL_STRONG);
                }
            }
        } else if ("Cle".equals(type)) {
            this.fire(CONTACT, transport, (byte) 0, new Contact(transport, command.getId(), command.getNick(), Contact.parseStatus(command.getStatus())), null);
        } else if ("Msg".equals(type)) {
            this.fire(MESSAGE, transport, (byte) 0, new Contact(transport, command.getId()), command.getText());
            // Messages on transport 'S' leave the reconnect level unchanged.
            if (transport != 'S') {
                ReconnectManager.getInstance().setLevel(transport, ReconnectManager.LVL_STRONG);
            }
        } else if ("Err".equals(type)) {
            // An error tied to a transport is reported for it, and the transport is then treated
            // as logged out. An error without a transport only shows its text.
            if (hasTransport) {
                this.fire(ERROR, transport, (byte) 0, null, command.getDesc());
                this.goOffline(transport);
            } else {
                this.fire(SHOW_MESSAGE, (char) 0, (byte) 0, command.getDesc(), null);
            }
        } else if ("Fail".equals(type)) {
            // A Fail answer stops all reconnect timers before its form is shown.
            ReconnectManager.getInstance().stopTimers();
            new MessageForm(command.getCode(), command.getReason());
        }
        return false;
    }
    
    /**
     * A trailing separator adds no empty part, but two separators in a row do. "a\n\nb\n" gives
     * "a", "", "b", and "" gives an empty Vector.
     */
    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end == -1) {
                end = text.length();
            }
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        return parts;
    }
    
    /**
     * Hands one event to every registered listener, in the order they registered.
     */
    private void fire(int event, char transport, byte status, Object value, String text) {
        // Each event code calls one ViewListener method, and the value and text arguments are cast
        // to that method's types. The caller must pass matching objects.
        for (int i = 0; i < this.listeners.size(); i++) {
            ViewListener listener = (ViewListener) this.listeners.elementAt(i);
            switch (event) {
                case POPULATE: listener.populate((Hashtable) value); break;
                case STATUS: listener.updateStatus(transport, status); break;
                case ERROR: listener.showError(transport, text); break;
                case CONTACT: listener.onContactChanged((Contact) value); break;
                case CONTACT_STATUS: listener.onContactStatus((Contact) value); break;
                case MESSAGE: listener.onMessage((Contact) value, text); break;
                case SHOW_MESSAGE: listener.showMessage((String) value); break;
            }
        }
    }
    
    /**
     * Event codes used only between handle, onResponse and fire.
     */
    private static final int POPULATE = 1;
    private static final int STATUS = 2;
    private static final int ERROR = 3;
    private static final int CONTACT = 4;
    private static final int CONTACT_STATUS = 5;
    private static final int MESSAGE = 6;
    private static final int SHOW_MESSAGE = 7;
    
    // attributes
    
    private GateConnection gate = null;
    /**
     * True from the first Id answer onward; onError uses it to choose how an error is shown.
     */
    private boolean registered = false;
    private Vector listeners = new Vector();
    /**
     * Transport Character to display name, replaced whole on each Transp command.
     */
    private Hashtable names = new Hashtable();
    /**
     * Transport Character to Byte status. A missing entry reads as OFL.
     */
    private Hashtable statuses = new Hashtable();
    /**
     * Set of enabled transport Characters; only the keys are used. They make up the letters of the
     * saved session and decide which transports log in again.
     */
    private Hashtable enabled = new Hashtable();
}
