/*
 * Adapts a string array to list rows styled from the shared Configuration. Each row is a TextView
 * with scaled padding of 16 on every side, the window background colour and the content text
 * style. A TextView passed back by the list is reused.
 */
package im.getsocial.sdk.core.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;

/**
 * One TextView per string, for AlertDialog.Builder.setAdapter.
 */
public class SimpleStringAdapter extends ArrayAdapter<String> {

    public SimpleStringAdapter(Context context, String[] items) {
        // Resource id 0 is passed because getView builds its rows itself and never inflates a
        // layout.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row gets its padding, colour, style and text set again, so it never keeps
        // another row's text.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        Configuration configuration = Configuration.getInstance();
        int padding = configuration.scaleHardcodedValue(16);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(configuration.getColor("window.bg-color"));
        Utilities.setTextStyle(textView, configuration.getTextStyle("content.text-style"));
        textView.setText(getItem(position));
        return textView;
    }
}
