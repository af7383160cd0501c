package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.configuration.TextStyle;

/**
 * A clickable bar holding a button drawn from a normal and a pressed image; the bar keeps its own
 * background colour, the button fills it inside its padding.
 */
public class AssetButton extends FrameLayout {
    private final TextView label;
    private int normalOffset;
    private int pressedOffset;

    public AssetButton(Context context, String normalKey, String normalInsetsKey, String pressedKey, String pressedInsetsKey) {
        super(context);
        Configuration configuration = Configuration.getInstance();
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, NinePatchDrawable.createNinePatchWithCapInsets(getResources(), configuration, pressedKey, pressedInsetsKey));
        background.addState(new int[0], NinePatchDrawable.createNinePatchWithCapInsets(getResources(), configuration, normalKey, normalInsetsKey));

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setBackground(background);
        label.setDuplicateParentStateEnabled(true);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);
    }

    public void setTextStyle(TextStyle textStyle) {
        Utilities.setTextStyle(label, textStyle);
    }

    /**
     * @param normal  pixels the text moves down from the centre while not pressed
     * @param pressed pixels the text moves down from the centre while pressed
     */
    public void setTextYOffsets(int normal, int pressed) {
        normalOffset = normal;
        pressedOffset = pressed;
        placeLabel(isPressed());
    }

    public void setText(String text) {
        label.setText(text);
        setContentDescription(text);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        placeLabel(pressed);
        super.dispatchSetPressed(pressed);
    }

    private void placeLabel(boolean pressed) {
        // the text is centred, so padding one side by twice the offset moves it by the offset
        int offset = pressed ? pressedOffset : normalOffset;
        label.setPadding(0, Math.max(0, 2 * offset), 0, Math.max(0, -2 * offset));
    }
}
