package im.getsocial.sdk.core.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.util.Log;

/**
 * A screen of the SDK: a title bar (back, title, title badge, loading indicator) above the views
 * added with {@link #addStaticView(View)}. Screens are shown in a window over the activity that
 * keeps them in a back stack; see {@link #next(ContentView)} and {@link #previous()}.
 */
public class ContentView extends LinearLayout {
    private static final String TAG = ContentView.class.getSimpleName();

    /** the window showing this view, set while it is in the window's back stack */
    ContentWindow window;

    private final TextView titleView;
    private final ImageView titleBadge;
    private final LoadingIndicator loadingIndicator;

    public ContentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        Configuration configuration = Configuration.getInstance();
        setBackgroundColor(configuration.getColor("window.bg-color"));

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(configuration.getColor("title-bar.bg-color"));
        titleBar.setPadding(scale(10), 0, scale(10), 0);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, scale(48)));

        TextView back = new TextView(context);
        back.setText("Back");
        Utilities.setTextStyle(back, configuration.getTextStyle("title.text-style"));
        back.setPadding(0, scale(12), scale(16), scale(12));
        back.setOnClickListener(view -> previous());
        titleBar.addView(back);

        titleView = new TextView(context);
        Utilities.setTextStyle(titleView, configuration.getTextStyle("title.text-style"));
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleBar.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        titleBadge = new ImageView(context);
        titleBadge.setVisibility(GONE);
        LayoutParams badgeParams = new LayoutParams(scale(12), scale(12));
        badgeParams.leftMargin = scale(6);
        titleBar.addView(titleBadge, badgeParams);

        loadingIndicator = new LoadingIndicator(context);
        loadingIndicator.setVisibility(GONE);
        LayoutParams loadingParams = new LayoutParams(scale(24), scale(24));
        loadingParams.leftMargin = scale(6);
        titleBar.addView(loadingIndicator, loadingParams);
    }

    public void addStaticView(View view) {
        addView(view);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * @param bitmap the badge beside the title, or null for none
     */
    public void setTitleBadge(Bitmap bitmap) {
        titleBadge.setImageBitmap(bitmap);
        titleBadge.setVisibility(bitmap == null ? GONE : VISIBLE);
    }

    public void setLoading(boolean loading) {
        loadingIndicator.setVisibility(loading ? VISIBLE : GONE);
    }

    public int scale(int value) {
        return GetSocial.getConfiguration().scaleHardcodedValue(value);
    }

    /** called when the view comes on top of its window */
    public void onResume() {
    }

    /** called when the view stops being on top of its window */
    public void onPause() {
    }

    public int getSourceIdentifier() {
        return 0;
    }

    /**
     * Shows the view in place of the one on top of this view's window; back returns to it.
     */
    public void next(ContentView view) {
        if (window == null) {
            Log.e(TAG, "next: this view is not shown");
        } else {
            window.push(view);
        }
    }

    /**
     * Goes back from the view on top of this view's window; closes the window when nothing is
     * before it.
     */
    public void previous() {
        if (window != null) {
            window.pop();
        }
    }
}
