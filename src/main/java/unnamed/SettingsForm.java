/*
 * Holds the poll interval in minutes and an online-only flag, stores them in the "ImMIDPSettings"
 * record store, and exposes them through the static fields timeoutMillis and onlineOnly, which
 * other classes read. One form is shared. getInstance creates it once, then sets where to return
 * and reloads from the store on every call, and the static initializer calls it so the fields are
 * filled when the class loads. Save checks the interval, writes both records, updates the fields
 * and restarts polling through ReconnectManager. When the flag changed it also refreshes the
 * contact list.
 */
package unnamed;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class SettingsForm extends Form implements CommandListener {
    
    private Command saveCommand = new Command(Strings.instance.get("tcSav"), Command.OK, 1);
    private Command cancelCommand = new Command(Strings.instance.get("cncl"), Command.CANCEL, 2);
    
    
    private static SettingsForm instance = null;
    
    private Displayable returnTo = null;
    
    /**
     * Numeric with at most two characters, so at most 99 minutes can be typed.
     */
    private TextField intervalField = new TextField(Strings.instance.get("sdOp1"), "", 2, TextField.NUMERIC);
    private ChoiceGroup onlineOnlyGroup = new ChoiceGroup(Strings.instance.get("sdOp2"), Choice.MULTIPLE);
    
    /**
     * 300000 ms is the same five minutes that load() uses as its default; load() overwrites it.
     */
    public static int timeoutMillis = 300000;
    public static boolean onlineOnly = false;
    
    static {
        // Creating the instance when the class loads fills timeoutMillis and onlineOnly from the
        // store before the form is first shown.
        SettingsForm.getInstance(null);
    }
    
    
    private SettingsForm(Displayable returnTo) {
        super(Strings.instance.get("sdTtl"));
        
        this.returnTo = returnTo;
        
        this.onlineOnlyGroup.append(Strings.instance.get("sdEn"), null);
        
        this.append(this.intervalField);
        this.append(this.onlineOnlyGroup);
        
        this.addCommand(this.saveCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }
    
    public void commandAction(Command c, Displayable d) {
        if(c == this.saveCommand) {
            int newTimeout;
            try {
                // An empty or non-numeric entry counts as 0.
                newTimeout = Integer.parseInt(this.intervalField.getString());
            } catch(NumberFormatException e) {
                newTimeout = 0;
            }
            // Anything below 1, such as 0 or "-5", becomes 1 and the field shows "1".
            if(newTimeout < 1) {
                newTimeout = 1;
                this.intervalField.setString(""+newTimeout);
            }
            
            // Must be worked out before save(), because save() overwrites SettingsForm.onlineOnly.
            boolean changed = (SettingsForm.onlineOnly != this.onlineOnlyGroup.isSelected(0));
            
            this.save(newTimeout, this.onlineOnlyGroup.isSelected(0));
            
            // The whole contact list is refreshed only when the online-only flag changed.
            if(changed) {
                IMLoader.getContactList().refreshAll();
            }
            
            
            IMLoader.getDisplay().setCurrent(this.returnTo);
        } else if(c == this.cancelCommand) {
            IMLoader.getDisplay().setCurrent(this.returnTo);
        }
    }
    
    /**
     * The static initializer passes null here; show() passes the real screen. Each call reloads
     * from the store, which discards edits that were never saved.
     */
    public static SettingsForm getInstance(Displayable returnTo) {
        if(null == SettingsForm.instance) {
            SettingsForm.instance = new SettingsForm(returnTo);
        }
        
        SettingsForm.instance.returnTo = returnTo;
        
        SettingsForm.instance.load();
        
        return SettingsForm.instance;
    }
    
    public static void show(Displayable returnTo) {
        IMLoader.getDisplay().setCurrent(SettingsForm.getInstance(returnTo));
    }
    
    /**
     * Record 1 holds the minutes as an int, and record 2 holds the flag as an int where any value
     * other than 0 means true.
     */
    private void load() {
        RecordStore recordStore = null;
        
        int mins = 5;
        
        try {
            // With create set to false a missing store throws, so a first run falls to the
            // defaults of 5 minutes and false.
            recordStore = RecordStore.openRecordStore("ImMIDPSettings", false);
            
            byte [] data = recordStore.getRecord(1);
            ByteArrayInputStream array = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(array);
            
            mins = dataIn.readInt();
            
            data = recordStore.getRecord(2);
            array = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(array);
            
            SettingsForm.onlineOnly = (dataIn.readInt() != 0);
            
            recordStore.closeRecordStore();
        } catch(Exception e) {
            mins = 5;
            SettingsForm.onlineOnly = false;
            // The inner catch also covers the case where the open failed and recordStore is still
            // null.
            try { recordStore.closeRecordStore(); } catch(Exception ex) {}
        }
        
        this.intervalField.setString(""+mins);
        
        
        // For example, 5 minutes gives 5 * 60000 = 300000 ms.
        SettingsForm.timeoutMillis = mins * 60000;
        
        this.onlineOnlyGroup.setSelectedIndex(0, SettingsForm.onlineOnly);
        
    }
    
    private void save(int mins, boolean onlineOnly) {
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(array);
        RecordStore recordStore = null;
        
        try {
            recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
            // A new store gets records 1 and 2 first, so that setRecord finds them.
            while(recordStore.getNextRecordID() < 3) recordStore.addRecord(new byte[1], 0, 1);
            
            dataOut.writeInt(mins);
            // The buffer holds only the four bytes of the int just written.
            recordStore.setRecord(1, array.toByteArray(), 0, array.toByteArray().length);
            
            ByteArrayOutputStream array2 = new ByteArrayOutputStream();
            DataOutputStream dataOut2 = new DataOutputStream(array2);
            
            dataOut2.writeInt((onlineOnly)?1:0);
            
            recordStore.setRecord(2, array2.toByteArray(), 0, array2.toByteArray().length);
            
            recordStore.closeRecordStore();
            
            // The fields change only after both records have been written; a failure leaves them
            // as they were.
            SettingsForm.timeoutMillis = mins * 60000;
            SettingsForm.onlineOnly = onlineOnly;
        } catch(Exception e) {
            try { recordStore.closeRecordStore(); } catch(Exception ex) {}
        }
        
        // Runs even if writing failed; restartPolling acts only in normal mode.
        ReconnectManager.getInstance().restartPolling();
    }
    
    
}
