package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;

/**
 * A text field with a send button; the button and the keyboard's send action submit the text.
 */
public class Input extends LinearLayout {

    public interface OnSubmitListener {
        void onSubmit(Input input, String content);

        void onTextChanged();
    }

    private final View divider;
    private final EditText field;
    private final Button sendButton;
    private boolean keepKeyBoardOpen;

    public Input(Context context, String hint, final OnSubmitListener listener) {
        super(context);
        setOrientation(VERTICAL);
        Configuration configuration = Configuration.getInstance();

        divider = new View(context);
        divider.setBackgroundColor(configuration.getColor("divider.bg-color"));
        divider.setVisibility(GONE);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension("divider.height")));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = configuration.scaleHardcodedValue(6);
        row.setPadding(padding, padding, padding, padding);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        field = new EditText(context);
        field.setHint(hint);
        field.setHintTextColor(Color.GRAY);
        Utilities.setTextStyle(field, configuration.getTextStyle("content.text-style"));
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setImeOptions(EditorInfo.IME_ACTION_SEND);
        field.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submit(listener);
                return true;
            }
            return false;
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // clearing the field is not typing
                if (s.length() > 0) {
                    listener.onTextChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        row.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        sendButton = new Button(context);
        sendButton.setText("Send");
        sendButton.setAllCaps(false);
        sendButton.setOnClickListener(view -> submit(listener));
        row.addView(sendButton);
    }

    private void submit(OnSubmitListener listener) {
        if (!keepKeyBoardOpen) {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
        listener.onSubmit(this, getText());
    }

    public String getText() {
        return field.getText().toString();
    }

    public void clear() {
        field.setText("");
    }

    public void setKeepKeyBoardOpen(boolean keepKeyBoardOpen) {
        this.keepKeyBoardOpen = keepKeyBoardOpen;
    }

    public void setLimit(int limit) {
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
    }

    public void showTopDivider() {
        divider.setVisibility(VISIBLE);
    }

    public void setBackgroundConfiguration(Configuration configuration, String colorKey) {
        setBackgroundColor(configuration.getColor(colorKey));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        sendButton.setEnabled(enabled);
    }
}
