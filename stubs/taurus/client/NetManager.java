// Stand-in for the framework's client: everything the clients receive is queued here and handed on
// only inside processEvents(), on the thread that calls it. A failing listener or callback is
// logged and does not stop the others.
package taurus.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetManager {

    private static final Logger log = LoggerFactory.getLogger(NetManager.class);

    private static final Queue<Runnable> EVENTS = new ConcurrentLinkedQueue<>();

    private NetManager() {
    }

    static void post(Runnable task) {
        EVENTS.add(task);
    }

    static void run(Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            log.error("event handler failed", e);
        }
    }

    public static void processEvents() {
        Runnable task;
        while ((task = EVENTS.poll()) != null) {
            run(task);
        }
    }
}
