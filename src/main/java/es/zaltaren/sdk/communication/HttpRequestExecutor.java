/*
 * Hands every submitted task to a cached thread pool, so requests run in parallel on idle threads
 * or on new ones.
 */
package es.zaltaren.sdk.communication;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's requests off the caller's thread.
 */
public class HttpRequestExecutor implements Executor {

    /**
     * Marking the threads as daemons means pending requests never keep the process alive when it
     * shuts down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "zaltaren-request");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
