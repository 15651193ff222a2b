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
	private char accountId;
	
	public StatusChooser(Displayable d, char transport) {
		super(Strings.instance.get("csTtl"),List.IMPLICIT);
		accountId = transport;
		previousScreen = d;
		byte current = IMLoader.getController().getStatus(accountId);
		for (int i=1; i<=6; i++) {
			append(Contact.statusName(i), ImageCache.getStatusImage(accountId,(byte)i));
		}
		setSelectedIndex(current - 1,true);
		addCommand(changeCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		show();
	}
	
	public void commandAction(Command c, Displayable d) {
		if(c == changeCommand || c == SELECT_COMMAND) {
			byte newStatus = (byte) (getSelectedIndex() + 1);
			if(!IMLoader.getController().isConnected(accountId)) {
				// not connected: connect with the chosen status,
				// status 6 (offline) just returns back
				if(newStatus != 6) {
					IMLoader.getNetworkState().tryConnect(accountId,newStatus);
				} else {
					IMLoader.getDisplay().setCurrent(previousScreen);
				}
			} else {
				// connected: disconnect on offline, otherwise change the status
				if(newStatus == 6) {
					IMLoader.getNetworkState().disconnect(accountId);
				} else {
					IMLoader.getController().setStatus(accountId, newStatus);
					IMLoader.getNetworkState().updateItem(accountId, newStatus);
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
