package im.getsocial.sdk.chat.observers;

import im.getsocial.sdk.core.util.MainThread;

/**
 * Receives the notifications of {@link im.getsocial.sdk.chat.ChatManager}.
 */
public abstract class ChatManagerObserver {
    private final boolean callOnMainThread;

    /**
     * @param callOnMainThread true to have onNotification called on the main thread
     */
    public ChatManagerObserver(boolean callOnMainThread) {
        this.callOnMainThread = callOnMainThread;
    }

    public void callOnNotification(final String notification, final Object... args) {
        MainThread.run(callOnMainThread, new Runnable() {
            @Override
            public void run() {
                onNotification(notification, args);
            }
        });
    }

    protected abstract void onNotification(String notification, Object... args);
}
