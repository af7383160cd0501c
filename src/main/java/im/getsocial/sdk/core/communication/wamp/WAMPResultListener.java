package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.MainThread;

/**
 * Answer to a call, publish or subscription of {@link GSWAMPClient}, and the listener for the
 * server's own calls.
 */
public abstract class WAMPResultListener {
    private final boolean callOnMainThread;

    /**
     * @param callOnMainThread true to have onSuccess and onFailure called on the main thread
     */
    public WAMPResultListener(boolean callOnMainThread) {
        this.callOnMainThread = callOnMainThread;
    }

    /**
     * Called by GSWAMPClient. The constructor flag decides which thread runs onSuccess and
     * onFailure.
     */
    void callOnSuccess(final JsonObject argumentsKw) {
        MainThread.run(callOnMainThread, new Runnable() {
            @Override
            public void run() {
                onSuccess(argumentsKw);
            }
        });
    }

    void callOnFailure(final String errorMessage) {
        MainThread.run(callOnMainThread, new Runnable() {
            @Override
            public void run() {
                onFailure(errorMessage);
            }
        });
    }

    /**
     * argumentsKw is never null; it is an empty object when the message carried none.
     */
    public abstract void onSuccess(JsonObject argumentsKw);

    public abstract void onFailure(String errorMessage);
}
