package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A full-size container added over an activity's content, showing the top of a back stack of
 * content views. Main thread only.
 */
final class ContentWindow {
    private static ContentWindow current;

    private final Activity activity;
    private final FrameLayout container;
    private final ArrayList<ContentView> stack = new ArrayList<>();

    private ContentWindow(Activity activity) {
        this.activity = activity;
        container = new FrameLayout(activity);
        // touches stop here instead of reaching the activity's views below
        container.setClickable(true);
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the view over the activity, on top of the window already open there if any.
     */
    static void show(Activity activity, ContentView view) {
        if (current == null || current.activity != activity) {
            current = new ContentWindow(activity);
        }
        current.push(view);
    }

    void push(ContentView view) {
        if (!stack.isEmpty()) {
            ContentView top = stack.get(stack.size() - 1);
            top.onPause();
            container.removeView(top);
        }
        stack.add(view);
        view.window = this;
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.onResume();
    }

    void pop() {
        ContentView top = stack.remove(stack.size() - 1);
        top.onPause();
        container.removeView(top);
        top.window = null;
        if (!stack.isEmpty()) {
            ContentView view = stack.get(stack.size() - 1);
            container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            view.onResume();
        } else {
            if (container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            if (current == this) {
                current = null;
            }
        }
    }
}
