/*
 * Runs each operation's execute on a daemon thread from a cached pool. A normal return counts as
 * success, and any Exception is logged and counts as failure. The handler then calls the matching
 * callback on the operation's observer, if one is set. sendOperation does the same as execute.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs operations on worker threads and reports each to its observer.
 */
public class OperationHandler {
    private static final OperationHandler singleton = new OperationHandler();

    /**
     * A cached pool creates threads on demand and reuses idle ones, and daemon threads do not keep
     * the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "GetSocial-operation");
        thread.setDaemon(true);
        return thread;
    });

    public static OperationHandler getInstance() {
        return singleton;
    }

    public void execute(final OperationBase operation) {
        executor.execute(() -> {
            boolean success;
            try {
                operation.execute();
                success = true;
            } catch (Exception e) {
                Log.e(operation.getClass().getSimpleName() + ": " + e);
                success = false;
            }
            // The observer is read after execute returns, so one set while execute runs is still
            // the one told.
            if (operation.getObserver() != null) {
                if (success) {
                    operation.getObserver().callOnSuccess(operation);
                } else {
                    operation.getObserver().callOnFailure(operation);
                }
            }
        });
    }

    public void sendOperation(OperationBase operation) {
        execute(operation);
    }
}
