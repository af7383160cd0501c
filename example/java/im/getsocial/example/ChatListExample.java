package im.getsocial.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs {@link ChatListActivity} in Robolectric against a running chat server and prints what the
 * conversation list shows. Settings: -Dexample.api, -Dexample.appKey, -Dexample.user.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListExample {

    @Test
    public void printConversationList() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatListActivity.class);
        for (String name : new String[]{"api", "appKey", "user"}) {
            if (System.getProperty("example." + name) != null) {
                intent.putExtra(name, System.getProperty("example." + name));
            }
        }
        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class, intent).setup().get();
        View content = activity.findViewById(android.R.id.content);
        List<String> texts = new ArrayList<>();
        // the list has loaded when the rows or the no-chats placeholder show
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            texts.clear();
            if (collect(content, texts) && texts.size() > 4) {
                break;
            }
        }
        for (String text : texts) {
            System.out.println(text);
        }
    }

    /**
     * Adds the texts of the visible views, list rows included; true once a list has rows.
     */
    private static boolean collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        boolean rows = false;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                List<String> rowTexts = new ArrayList<>();
                collect(row, rowTexts);
                texts.add("  " + String.join(" | ", rowTexts));
                rows = true;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows |= collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return rows;
    }
}
