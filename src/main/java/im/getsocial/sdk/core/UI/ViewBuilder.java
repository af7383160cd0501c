package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

/**
 * Builds a {@link ContentView} and shows it in a window over an activity.
 */
public abstract class ViewBuilder {
    private static final String TAG = ViewBuilder.class.getSimpleName();

    public interface OnContentViewListener {
        void onContentView(ContentView view);
    }

    private String title;

    public ViewBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    protected boolean needsAuthenticatedUser() {
        return false;
    }

    /**
     * Builds the view and hands it to the listener, or null when there is nothing to show.
     */
    protected abstract void getContentView(Context context, OnContentViewListener onContentViewListener);

    public void onSerialize(JsonObject jsonObject) throws SerialisingException {
        GsonHelper.putOptProperty(jsonObject, "title", title);
    }

    public void onDeserialize(JsonObject jsonObject) {
        title = GsonHelper.asString(jsonObject.get("title"), null);
    }

    public void show(final Activity activity) {
        if (needsAuthenticatedUser() && !Session.getInstance().isUserInSession()) {
            Log.e(TAG, "Can not show " + getClass().getSimpleName() + " without a signed-in user");
            return;
        }
        getContentView(activity, view -> {
            if (view != null) {
                activity.runOnUiThread(() -> ContentWindow.show(activity, view));
            }
        });
    }
}
