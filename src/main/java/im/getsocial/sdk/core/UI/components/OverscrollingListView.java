/*
 * Pulls a header open from the list's top by tracking finger movement in dispatchTouchEvent and
 * storing it as the header's measured height. A pull starts only on a downward move while the
 * first row sits at the top. From then on every move of that gesture resizes the header, and the
 * up or cancel event hands the final height to the listener, whose answer stays.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView that can be pulled down past its top. The top view becomes the first header, kept
 * at the height pulled so far; when it is an {@link OnOverscrollListener} it hears of the pull
 * and decides on release how much of it stays open.
 */
public class OverscrollingListView extends ListView {

    public interface OnOverscrollListener {
        void onVisiblePixelsChanged(int pixels);

        /**
         * @return the height the top view keeps open
         */
        int onReleasedAt(int pixels, OnOverscrollActionDoneListener listener);
    }

    public interface OnOverscrollActionDoneListener {
        void onOverscrollActionDone();
    }

    /**
     * Given to the listener on release; calling it later shuts the header back to zero height.
     */
    private final OnOverscrollActionDoneListener closer = () -> setVisiblePixels(0);
    private OnOverscrollListener overscrollListener;
    private FrameLayout header;
    private int visiblePixels;
    private float lastY;
    private boolean pulling;

    public OverscrollingListView(Context context, View top, View bottom) {
        super(context);
        if (top != null) {
            header = new FrameLayout(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The height is forced to visiblePixels whatever the content asks for, so at
                    // zero the top view is hidden entirely; the width is measured as usual.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(visiblePixels, MeasureSpec.EXACTLY));
                }
            };
            header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            header.addView(top, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addHeaderView(header, null, false);
            if (top instanceof OnOverscrollListener) {
                overscrollListener = (OnOverscrollListener) top;
            }
        }
        if (bottom != null) {
            addFooterView(bottom, null, false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With no top view, or one that is not a listener, touches pass straight to the list.
        if (overscrollListener == null) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement since the previous event, positive downwards; e.g. y going from 300 to
                // 312.6 gives 13.
                int delta = Math.round(event.getY() - lastY);
                lastY = event.getY();
                // The first row is shown in full: position 0, which is the header when a top view
                // was given, is first and its top is not above the list's top padding.
                boolean atTop = getFirstVisiblePosition() == 0 && getChildCount() > 0 && getChildAt(0).getTop() >= getListPaddingTop();
                // Once pulling, moves in either direction resize the header until the gesture
                // ends, even after it reaches zero.
                if (pulling || (delta > 0 && atTop)) {
                    if (!pulling) {
                        // the pull takes the gesture over: the list and its rows drop it
                        pulling = true;
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // Clamped at zero; e.g. 40 px open and a move of -55 gives 0.
                    setVisiblePixels(Math.max(0, visiblePixels + delta));
                    overscrollListener.onVisiblePixelsChanged(visiblePixels);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // The returned height applies at once, and the list never sees this up event.
                    setVisiblePixels(overscrollListener.onReleasedAt(visiblePixels, closer));
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void setVisiblePixels(int pixels) {
        visiblePixels = pixels;
        // The header's onMeasure reads visiblePixels, so only a new layout pass changes its
        // height.
        header.requestLayout();
    }
}
