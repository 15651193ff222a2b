/*
 * One-shot task that lowers a key from the strong to the slight reconnect level through the
 * manager unless disarm() was called first; ReconnectManager.setLevel schedules it 72 seconds
 * ahead.
 */
package unnamed;

import java.util.TimerTask;

public class ReconnectTask extends TimerTask {

    private char key;

    private boolean cancelled;

    private final ReconnectManager manager;

    ReconnectTask(ReconnectManager manager, char key) {
        super();
        this.manager = manager;
        this.cancelled = false;
        this.key = key;
    }

    public void run() {
        if (this.cancelled) {
            return;
        }

        this.manager.setLevel(this.key, ReconnectManager.LVL_SLIGHT);
    }

    public void disarm() {
        this.cancelled = true;
    }

}
