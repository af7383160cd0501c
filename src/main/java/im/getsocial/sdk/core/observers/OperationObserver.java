/*
 * Delivers a finished operation's outcome to a subclass's onSuccess or onFailure, on the calling
 * thread or on the main thread as chosen at construction. The handler calls exactly one of
 * callOnSuccess or callOnFailure for each finished operation, and MainThread.run decides where
 * that callback runs.
 */
package im.getsocial.sdk.core.observers;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.util.MainThread;

public abstract class OperationObserver {
    private final boolean callOnMainThread;

    /**
     * @param callOnMainThread true to have onSuccess and onFailure called on the main thread
     */
    public OperationObserver(boolean callOnMainThread) {
        this.callOnMainThread = callOnMainThread;
    }

    public void callOnSuccess(final OperationBase operation) {
        // With the flag set and the caller off the main thread, the callback is posted and runs
        // later, so this method can return before onSuccess has run.
        MainThread.run(callOnMainThread, new Runnable() {
            @Override
            public void run() {
                onSuccess(operation);
            }
        });
    }

    public void callOnFailure(final OperationBase operation) {
        MainThread.run(callOnMainThread, new Runnable() {
            @Override
            public void run() {
                onFailure(operation);
            }
        });
    }

    protected abstract void onSuccess(OperationBase operation);

    protected abstract void onFailure(OperationBase operation);
}
