package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinning wheel shown while something loads.
 */
public class LoadingIndicator extends ProgressBar {

    public LoadingIndicator(Context context) {
        super(context);
        // No amount of progress is known, so it only spins, with no fill level.
        setIndeterminate(true);
    }
}
