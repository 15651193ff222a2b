/*
 * Sets how often the controller is polled from a reconnect level kept per key. setLevel records
 * each key's level and, for the strong level, schedules a ReconnectTask that lowers that key to
 * slight after 72 seconds. updateMode then takes the highest level over all keys and starts,
 * switches or stops the poll timer. Polling runs PollTask on a Timer that is replaced on each
 * start: every 30 seconds in strong mode, otherwise every SettingsForm.timeoutMillis. getInstance
 * creates one shared instance on first use.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class ReconnectManager {
    
    private static ReconnectManager instance = null;
    
    
    /**
     * Poll timer; null while no polling runs.
     */
    private Timer timer = null;
    
    /**
     * Runs only the 72-second fallback tasks and is never cancelled, so stopTimers leaves it
     * running.
     */
    private Timer reconnectTimer = null;
    
    /**
     * Key as a one-character string mapped to its pending ReconnectTask.
     */
    private Hashtable tasks = new Hashtable();
    /**
     * Key as a one-character string mapped to its level as an Integer.
     */
    private Hashtable levels = new Hashtable();
    /**
     * Compared directly with the highest level in updateMode, which works because the MODE and LVL
     * constants share the values 1 to 3.
     */
    private int mode;
    
    public ReconnectManager() {
        this.reconnectTimer = new Timer();
        
        this.mode = ReconnectManager.MODE_NO_POLL;
    }
    
    public static ReconnectManager getInstance() {
        if(null == ReconnectManager.instance) {
            ReconnectManager.instance = new ReconnectManager();
        }
        
        return ReconnectManager.instance;
    }
    
    
    
    
    /**
     * A cancelled Timer cannot schedule again, so a new one is made each time; the first poll
     * comes after one full interval.
     */
    private final void startTimer(int mode) {
        if(null != this.timer) {
            this.timer.cancel();
            this.timer = null;
        }
        
        this.mode = mode;
        
        // strong mode polls every 30 seconds, otherwise the configured interval is used
        int timeout = (this.mode == MODE_STRONG)?30000:SettingsForm.timeoutMillis;
        
        
        this.timer = new Timer();
        this.timer.schedule(new PollTask(this), timeout, timeout);
        
    }
    
    /**
     * Clears nothing when no poll timer is running. Otherwise it cancels pending fallbacks and
     * forgets every key's level.
     */
    public final void stopTimers() {
        if(null == this.timer) {
            return;
        }
        
        for(Enumeration e = this.tasks.elements(); e.hasMoreElements();) {
            TimerTask task = (TimerTask) e.nextElement();
            task.cancel();
        }
        
        this.tasks.clear();
        this.mode = MODE_NO_POLL;
        this.levels.clear();
        this.timer.cancel();
        this.timer = null;
    }
    
    public static final int LVL_ALWAYS_OFF  = 1;
    public static final int LVL_SLIGHT      = 2;
    public static final int LVL_STRONG      = 3;
    
    public static final int MODE_NO_POLL    = 1;
    public static final int MODE_NORMAL     = 2;
    public static final int MODE_STRONG     = 3;
    
    
    public void setLevel(char key, int lvl) {
        // Both tables use this string form of the key.
        String strkey = ""+key;
        ReconnectTask task = (ReconnectTask) this.tasks.remove(strkey);
        if(null != task) {
            // disarm() makes a run that still gets through return at once, and cancel() drops the
            // scheduled run.
            task.disarm();
            task.cancel();
        }
        
        if(lvl == LVL_STRONG) {
            // the strong level falls back to the slight level after 72 seconds
            task = new ReconnectTask(this, key);
            this.tasks.put(strkey, task);
            this.reconnectTimer.schedule(task, 72000);
        } else if(lvl == LVL_ALWAYS_OFF) {
            // The always-off level marks the key's service entry offline.
            IMLoader.getServiceList().updateItem(key, Contact.OFL);
        }
        
        // Every level is recorded, slight included. For example, with 'a' strong and 'b' slight
        // the highest is 3, giving MODE_STRONG; when 'a' falls back to 2 the timer restarts in
        // normal mode.
        this.levels.put(strkey, new Integer(lvl));
        this.updateMode();
    }
    
    private void updateMode() {
        // With no levels recorded the highest stays 1, which stops polling.
        int maxLevel = LVL_ALWAYS_OFF;
        for(Enumeration e = this.levels.elements(); e.hasMoreElements(); ) {
            int lvl = ((Integer) e.nextElement()).intValue();
            if(lvl > maxLevel) {
                maxLevel = lvl;
                
            }
        }
        
        // No change of mode means the running timer is kept and not restarted.
        if(this.mode == maxLevel) {
            return;
        }
        
        switch(maxLevel) {
            case LVL_ALWAYS_OFF:
                this.stopTimers();
                break;
            
            case LVL_SLIGHT:
                this.startTimer(MODE_NORMAL);
                break;
            
            case LVL_STRONG:
                this.startTimer(MODE_STRONG);
                break;
        }
    }
    
    public void restartPolling() {
        // Only normal mode reads SettingsForm.timeoutMillis, so only it needs a restart. Strong
        // mode stays at 30 s. startTimer replaces the running timer and keeps the levels.
        if(this.mode == MODE_NORMAL) {
            this.startTimer(MODE_NORMAL);
        }
    }
    
}
