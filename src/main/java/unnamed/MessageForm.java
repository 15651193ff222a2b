/*
 * A message form that shows itself on construction and offers an Exit command that quits the whole
 * MIDlet. The type picks the body: 1 gives a connection-failure text, 2 a ticker with the message
 * plus a purchase note and the MIDlet-Info-URL property, 3 the message itself, and any other value
 * an unknown-error text. For type 2 the message moves from the title to the ticker.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

public class MessageForm extends Form implements CommandListener {
    
    // constructors
    
    public MessageForm(String msg) {
        // The one-argument form uses type 1, so msg appears only as the title.
        this((byte)1, msg);
    }
    
    public MessageForm(byte type, String msg) {
        super(msg); // title
        String content = null;
        switch (type) {
            case 1:
            {
                content = Strings.instance.get("gce");
                break;
            }
            case 2:
            {
            	this.setTitle(null);
            	this.setTicker(new Ticker(msg));
            	String app = IMLoader.getInstance().getAppProperty("MIDlet-Info-URL");
                content = new StringBuffer()
                .append(Strings.instance.get("t2f"))
                .append(app)
                .toString();
                break;
            }
            case 3:
            {
                content = msg;
                break;
            }
            default:
            {
                content = Strings.instance.get("uce");
            }
        }
        this.append(content);
        this.addCommand(this.exitCommand);
        this.setCommandListener(this);
        IMLoader.getDisplay().setCurrent(this);
    }
    
    // Command listener
    
    public void commandAction(Command c, Displayable d) {
        if (c == this.exitCommand) {
            IMLoader.getInstance().quit();
        }
    }
    
    // attributes
    
    private Command exitCommand = new Command(Strings.instance.get("exit"), Command.EXIT, 100);
}
