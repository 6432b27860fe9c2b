/*
 * Adapts a plain Runnable to a TimerTask so it can be scheduled on a Timer; run simply delegates
 * to it.
 */
package unnamed;

import java.util.TimerTask;

public final class RunnableTask extends TimerTask {
    private final Runnable runnable;

    public RunnableTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        this.runnable.run();
    }
}
