/*
 * Exposes View.setBackground as a static helper; the private constructor allows no instances.
 */
package im.getsocial.sdk.core.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class CompatibilityManager {

    private CompatibilityManager() {
    }

    public static void viewSetBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
