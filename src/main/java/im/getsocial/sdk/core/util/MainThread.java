package im.getsocial.sdk.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the callbacks of the observers that were asked to call back on the main thread.
 */
public class MainThread {

    public static void run(boolean onMainThread, Runnable runnable) {
        // Inline when no switch is needed; posting makes the callback run after the caller
        // returns.
        if (!onMainThread || Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
