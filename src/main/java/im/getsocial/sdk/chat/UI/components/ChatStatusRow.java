/*
 * Shows a single line naming who is currently typing in a chat, built from STATUS chat messages.
 * addStatus collects those messages and refreshes the text right away. While the row is attached
 * to a window, a background scheduler posts a pass to the UI thread every two seconds. Each pass
 * drops expired statuses and redraws. When no statuses remain, the row collapses to GONE. The
 * scheduler is created in onAttachedToWindow and shut down in onDetachedFromWindow, so the expiry
 * loop runs only between those two calls.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ChatStatusRow extends LinearLayout {

    /**
     * Up to this many statuses, every sender is named. Above it, getStatusText names the first
     * three senders and reports the rest as a count, e.g. 5 statuses give "A, B, C and 2 others
     * are typing".
     */
    private static final int USER_THRESHOLD = 3;
    /**
     * Period of the expiry pass in milliseconds, passed with TimeUnit.MILLISECONDS.
     */
    private static final int STATUS_INVALIDATION_PERIOD = 2000;
    /**
     * Created lazily by the first accepted addStatus. updateView treats null and empty alike and
     * hides the row in both cases.
     */
    private ArrayList<ChatMessage> statusMessages;
    private TextView statusTextView;


    private ScheduledFuture<?> scheduledFuture;
    /**
     * Shut down on detach, so that no idle thread outlives the attachment.
     */
    private ScheduledExecutorService scheduler;


    public ChatStatusRow(Context context) {
        super(context);
        this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.HORIZONTAL);

        statusTextView = new TextView(context);
        addView(statusTextView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        invalidateStatusMessages();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduler.shutdown();
        }
    }

    /**
     * Messages of any type other than STATUS are dropped silently. Accepted messages are appended
     * without checking the sender, so one sender with two live statuses counts as two entries and
     * is named twice.
     */
    public void addStatus(ChatMessage chatMessage) {
        if( !chatMessage.getType().equals(ChatMessage.MessageType.STATUS)){
            return;
        }
        if(statusMessages == null){
            statusMessages = new ArrayList<ChatMessage>();
        }
        statusMessages.add(chatMessage);

        updateView();
    }

    /**
     * A new single-thread scheduler is created on every attach. Detaching cancels the future and
     * shuts the scheduler down.
     */
    private void invalidateStatusMessages(){
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 runs the first expiry pass right after attach. Passes then repeat
        // every STATUS_INVALIDATION_PERIOD ms until onDetachedFromWindow cancels the future.
        scheduledFuture = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Views may only be touched on the UI thread
                post(new Runnable() {
                    @Override
                    public void run() {
                        iterateAndRemoveOutdatedStatuses();
                        updateView();
                    }
                });
            }
        }, 0, STATUS_INVALIDATION_PERIOD, TimeUnit.MILLISECONDS);
    }

    private void iterateAndRemoveOutdatedStatuses(){
        if (statusMessages == null) {
            return;
        }

        // An explicit Iterator is used so entries can be removed during the walk; removing through
        // the list inside a for-each loop would throw ConcurrentModificationException.
        for (Iterator<ChatMessage> iter = statusMessages.iterator(); iter.hasNext(); ) {
            ChatMessage chatMessage = iter.next();
            ChatMessage.StatusContent statusContent = ((ChatMessage.StatusContent)chatMessage.getContent());
            // The timestamp is compared with Date.getTime() in milliseconds, while the timeout is
            // multiplied by 1000, so the timeout counts seconds. Example: timestamp 10000 with
            // timeout 5 expires once the clock passes 15000.
            if (new Date().getTime() > statusContent.getTimestamp() + statusContent.getTimeout() * 1000) {
                iter.remove();
            }
        }
    }

    private void updateView(){
        if (statusMessages != null && statusMessages.size() > 0) {
            setVisibility(View.VISIBLE);
            statusTextView.setText(getStatusText(statusMessages));
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Reached from updateView only with a non-empty list. One status gives "A is typing". Two give
     * "A and B are typing". Three give "A, B and C are typing": the loop writes every name but the
     * last, adds a comma after all but the second-to-last, and then appends " and " with the last
     * name.
     */
    public String getStatusText(List<ChatMessage> statusMessages){
        StringBuilder stringBuilder = new StringBuilder();

        if(statusMessages.size() <= USER_THRESHOLD){
            if(statusMessages.size() == 1){
                ChatMessage chatMessage = statusMessages.get(0);
                stringBuilder.append(chatMessage.getSender().getDisplayName());
                stringBuilder.append(" is typing");
            }else {
                for(int i = 0; i < statusMessages.size() - 1; i++) {
                    ChatMessage chatMessage = statusMessages.get(i);
                    stringBuilder.append(chatMessage.getSender().getDisplayName());
                    if(i != statusMessages.size() - 2) {
                        stringBuilder.append(", ");
                    }
                }
                stringBuilder.append(" and ").append(statusMessages.get(statusMessages.size() - 1).getSender().getDisplayName());
                stringBuilder.append(" are typing");
            }
        }
        else {
            for (int i = 0; i < 2; i++){
                ChatMessage chatMessage = statusMessages.get(i);
                stringBuilder.append(chatMessage.getSender().getDisplayName()).append(", ");
            }

            // The count subtracts the three names already written, e.g. 4 statuses give "A, B, C
            // and 1 others are typing".
            ChatMessage chatMessage = statusMessages.get(2);
            stringBuilder.append(chatMessage.getSender().getDisplayName()).append(" and ").append(statusMessages.size() - 3).append(" others are typing");

        }

        return stringBuilder.toString();
    }

}
