/*
 * Replays a batch of queued invoke argument arrays in order on its own thread, passing each to
 * InitManager.invoke with delay off so none is queued again.
 */
package sdk.runtime.core.init;

import java.util.List;

class FlushTask implements Runnable {
    final InitManager manager;
    final List<Object[]> items;

    FlushTask(InitManager manager, List<Object[]> items) {
        this.manager = manager;
        this.items = items;
    }

    @Override
    public void run() {
        for (Object[] invokeArg : items) {
            manager.invoke(invokeArg, false);
        }
    }
}
