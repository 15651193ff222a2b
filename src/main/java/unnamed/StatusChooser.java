/*
 * Shows a list of statuses for one transport and applies the chosen one through the controller and
 * the service list. Opening it preselects the current status and displays the list at once.
 * Choosing an entry connects, disconnects or changes status depending on the connection state, and
 * cancel returns to the screen it was opened from.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class StatusChooser extends List implements CommandListener {
	private Command changeCommand = new Command(Strings.instance.get("csChg"),Command.OK,1);
	private Command cancelCommand = new Command(Strings.instance.get("cncl"),Command.CANCEL,2);
	private Displayable previousScreen = null;
	private char transport;
	
	public StatusChooser(Displayable d, char transport) {
		super(Strings.instance.get("csTtl"),List.IMPLICIT);
		this.transport = transport;
		previousScreen = d;
		byte current = IMLoader.getController().getStatus(transport);
		// Items are appended in status order. The selection below uses current - 1 and
		// commandAction uses index + 1, so both rely on the same offset between list index and
		// status byte.
		for (int i=Contact.ONL; i<=Contact.OFL; i++) {
			append(Contact.statusName(i), ImageCache.getStatusImage(transport,(byte)i));
		}
		setSelectedIndex(current - 1,true);
		addCommand(changeCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		show();
	}
	
	public void commandAction(Command c, Displayable d) {
		// An implicit list fires SELECT_COMMAND when an item is picked, so picking an item and the
		// change command behave alike.
		if(c == changeCommand || c == SELECT_COMMAND) {
			byte newStatus = (byte) (getSelectedIndex() + 1);
			if(!IMLoader.getController().isConnected(transport)) {
				// not connected: connect with the chosen status,
				// offline just returns back
				if(newStatus != Contact.OFL) {
					IMLoader.getServiceList().tryConnect(transport,newStatus);
				} else {
					IMLoader.getDisplay().setCurrent(previousScreen);
				}
			} else {
				// connected: disconnect on offline, otherwise change the status
				if(newStatus == Contact.OFL) {
					IMLoader.getServiceList().disconnect(transport);
				} else {
					IMLoader.getController().setStatus(transport, newStatus);
					IMLoader.getServiceList().updateItem(transport, newStatus);
					IMLoader.getDisplay().setCurrent(previousScreen);
				}								
			}
		} else if(c == cancelCommand) {
			IMLoader.getDisplay().setCurrent(previousScreen);
		}
	}
	
	public void show() {
		IMLoader.getDisplay().setCurrent(this);
	}
}
