package im.getsocial.sdk.chat.observers;

import im.getsocial.sdk.core.util.MainThread;

/**
 * Answer of a {@link im.getsocial.sdk.chat.ChatManager} request.
 */
public abstract class ChatGeneralObserver {
    private final boolean callOnMainThread;

    /**
     * @param callOnMainThread true to have onSuccess and onFailure called on the main thread
     */
    public ChatGeneralObserver(boolean callOnMainThread) {
        this.callOnMainThread = callOnMainThread;
    }

    public void callOnSuccess(final Object... args) {
        MainThread.run(callOnMainThread, new Runnable() {
            @Override
            public void run() {
                onSuccess(args);
            }
        });
    }

    public void callOnFailure(final String errorMessage) {
        MainThread.run(callOnMainThread, new Runnable() {
            @Override
            public void run() {
                onFailure(errorMessage);
            }
        });
    }

    protected abstract void onSuccess(Object... args);

    protected abstract void onFailure(String errorMessage);
}
