/*
 * Timer task whose every run calls the controller's poll(); ReconnectManager schedules it at a
 * fixed interval.
 */
package unnamed;

import core.IMLoader;

import java.util.TimerTask;

public class PollTask extends TimerTask {

    private final ReconnectManager manager;

    PollTask(ReconnectManager manager) {
        super();
        this.manager = manager;
    }

    public void run() {
        IMLoader.getController().poll();
    }

}
