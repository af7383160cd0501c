/*
 * Shows one chat room as a scrolling message list with an input bar, a tooltip and a no-connection
 * placeholder. The static factories resolve a room from a user id, a provider id, a topic, a name,
 * a user or a room, and each path ends in handleChatRoom, which stores the room and calls
 * joinRoom. joinRoom and loadChatHistory then load the newest page of 20 messages, and pulling
 * down past the top loads older pages through OverscrollView. A ChatManager observer appends
 * incoming messages, presence badges and typing status for this room. onResume listens to the
 * connection state and rejoins on connect, while onPause stops listening and unsubscribes the
 * room; the loadingChatHistory and joiningRoom flags keep a join and a history load from running
 * over each other.
 */
package im.getsocial.sdk.chat.UI.content;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.ChatRoomAdapter;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Session.Entity;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient.ConnectionState;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.resources.entities.InternalUser.PresenceType;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.CompatibilityManager;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.functions.Action1;

import static im.getsocial.sdk.core.strings.Localisation.getLanguageStrings;

@SuppressLint("ViewConstructor")
public class Chat extends ContentView implements AdapterView.OnItemLongClickListener {

    /**
     * Delay before the update tooltip appears when no room could be resolved; 5 seconds, as
     * milliseconds for Handler.postDelayed.
     */
    private static final long userCouldNotConnectTimeoutMillis = TimeUnit.SECONDS.toMillis(5L);
    /**
     * Page size used both for the first history load and for each older page fetched by pull-down.
     */
    private static final int HISTORY_MSG_PER_PAGE = 20;


    /**
     * Header of the list that appears when the list is pulled past its top; it shows a hint text,
     * then swaps it for a loading indicator while an older page of messages is fetched.
     */
    private class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {

        private TextView textView;
        private LoadingIndicator progressBar;
        /**
         * Pull threshold in scaled pixels; both the hint row and the indicator row are this tall,
         * so holding the view open by this amount shows exactly one row.
         */
        private int point = scale(64);

        public OverscrollView(Context context) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.BOTTOM);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, point);
            textView = new TextView(context);
            Utilities.setTextStyle(textView, GetSocial.getConfiguration().getTextStyle("overscroll.text-style"));
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);
            addView(textView);

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, point);
            progressBar = new LoadingIndicator(getContext());
            progressBar.setLayoutParams(params);
            progressBar.setPadding(scale(8), scale(8), scale(8), scale(8));
            progressBar.setVisibility(GONE);
            addView(progressBar);
        }

        /**
         * Called as the pull distance changes; it always resets to the text row, e.g. with point
         * at 64, 40 pixels shows the pull hint and 64 or more shows the release hint.
         */
        @Override
        public void onVisiblePixelsChanged(int pixels) {

            textView.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);

            if (pixels < point) {
                textView.setText(getLanguageStrings().PullDownToRefresh);
            } else {
                textView.setText(getLanguageStrings().ReleaseToRefresh);
            }
        }

        /**
         * Returns how many pixels stay open after release: point when the pull reached the
         * threshold, so the indicator row stays visible, and 0 otherwise so the header collapses;
         * older messages are requested only when the room already holds at least one message.
         */
        @Override
        public int onReleasedAt(int pixels, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
            if (pixels >= point) {
                if (chatRoom.getMessages().size() > 0) {

                    textView.setVisibility(GONE);
                    progressBar.setVisibility(VISIBLE);

                    // get message from before the first message
                    ChatMessage msg = chatRoom.getMessages().get(0);

                    // The id of the oldest loaded message serves as the cursor, asking for up to
                    // HISTORY_MSG_PER_PAGE messages before it.
                    ChatManager.getInstance().getMessagesForRoom(chatRoom, msg.getId(), HISTORY_MSG_PER_PAGE, new ChatGeneralObserver(true) {
                        @Override
                        protected void onSuccess(Object... args) {

                            // args[0] carries the page of messages; its size is read before the
                            // list is extended below, because the adapter's messages are appended
                            // to it.
                            ArrayList<ChatMessage> messagesRetrieved = (ArrayList) args[0];
                            final int receivedMessageCount = messagesRetrieved.size();

                            chatRoom.addMessages(messagesRetrieved);

                            // update chat room adapter, notify it and maintain the scrollable position of listview
                            messagesRetrieved.addAll(chatRoomAdapter.getMessages());

                            chatRoomAdapter.setMessages(messagesRetrieved);
                            chatRoomAdapter.notifyDataSetChanged();

                            progressBar.setVisibility(GONE);

                            // Keeps the row that was on top before the load in place: skipping the
                            // received rows plus the 2 extra rows (as in extraViewCount), e.g. 20
                            // received gives row 22, with an offset of point plus the spacer
                            // height so it sits below the still-open header.
                            overscrollingListView.setSelectionFromTop(receivedMessageCount + 2, point + scale(16));

                            // The done callback is posted so the header collapses only after the
                            // list has applied the new selection.
                            overscrollingListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onOverscrollActionDone();
                                }
                            });
                        }

                        @Override
                        protected void onFailure(String errorMessage) {
                            // Hides the indicator; the text row stays hidden until the next pull
                            // calls onVisiblePixelsChanged.
                            progressBar.setVisibility(GONE);
                        }
                    });
                }
                return point;
            }
            return 0;
        }
    }

    private MultiTextView tooltipView;
    private Input input;
    /**
     * Message list; its header rows and the overscroll header come before the first message row.
     */
    private OverscrollingListView overscrollingListView;
    private ChatRoomAdapter chatRoomAdapter;
    /**
     * Null until handleChatRoom runs, and may stay null when no room could be resolved; join,
     * send, remove and add callbacks replace it with the room they return.
     */
    private ChatRoom chatRoom;
    /**
     * Set by setTitle so that handleChatRoom does not replace a title already set, for example the
     * display name set by handleEntity.
     */
    private boolean hasTitle;
    private EmptyView noConnectionView;
    /**
     * Rows shown before the first message; subtracted from list positions to get adapter indexes
     * and added when scrolling to a message.
     */
    private final int extraViewCount = 2;
    private ChatManagerObserver chatManagerObserver;
    private Subscription connectionListeningSubscription;
    /**
     * Last fetched presence of the other participant of a private room, used by refreshTitleBadge.
     */
    private InternalUser.PresenceType presence = InternalUser.PresenceType.OFFLINE;
    /**
     * Becomes true once handleChatRoom ran, even with a null room; until then updateView keeps the
     * input hidden.
     */
    private boolean setChatRoomWasCalled;
    /**
     * True while a history request is in flight; joinRoom and loadChatHistory return early while
     * it is set.
     */
    private boolean loadingChatHistory;
    /**
     * True while a join request is in flight; loadChatHistory returns early while it is set, so
     * the history loads only after the join finishes.
     */
    private boolean joiningRoom;
    /**
     * Clears the typing status message from the room and adapter; scheduled by
     * invalidateStatusMessage.
     */
    private Runnable statusRunnable;

    /**
     * Returns the view at once and loads the user asynchronously; success goes through
     * handleEntity, failure through handleChatRoom(null), which disables input and starts the
     * tooltip timer.
     */
    public static Chat constructWithUserId(final Context context, String id) {
        final Chat chat = new Chat(context);

        GetUser getUser = new GetUser();
        getUser.guid = id;

        getUser.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                GetUser getUser = (GetUser) operation;

                chat.handleEntity(getUser.user);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                chat.handleChatRoom(null);
            }
        });
        OperationHandler.getInstance().execute(getUser);

        return chat;
    }

    /**
     * Maps the provider's user id to a guid first, then loads that user like constructWithUserId;
     * when the guid is the signed-in user's own, nothing further runs and the view keeps its
     * loading state.
     */
    public static Chat constructWithUserIdAndProviderId(final Context context, final String id, final String providerId) {
        final Chat chat = new Chat(context);

        chat.setLoading(true);
        GetGuid getGuid = new GetGuid();
        getGuid.provider = providerId;
        getGuid.id = id;

        getGuid.setObserver(new OperationObserver(true) {

            @Override
            protected void onSuccess(OperationBase operation) {

                final Session session = Session.getInstance();
                final String guid = ((GetGuid) operation).guid;

                // The short-circuit makes the session user's guid be read only when a user is in
                // the session; the comparison ignores case.
                if (!session.isUserInSession() || !session.get(Session.Entity.Type.USER).getGuid().equalsIgnoreCase(guid)) {

                    // A successful lookup can still yield no guid, which is handled as an
                    // unresolved room.
                    if (guid == null) {
                        chat.handleChatRoom(null);
                    } else {

                        GetUser getUser = new GetUser();
                        getUser.guid = guid;

                        getUser.setObserver(new OperationObserver(true) {

                            @Override
                            protected void onSuccess(OperationBase operation) {
                                GetUser getUser = (GetUser) operation;

                                chat.handleEntity(getUser.user);
                            }

                            @Override
                            protected void onFailure(OperationBase operation) {
                                chat.handleChatRoom(null);
                            }
                        });

                        OperationHandler.getInstance().execute(getUser);
                    }
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                chat.handleChatRoom(null);
            }
        });

        OperationHandler.getInstance().execute(getGuid);

        return chat;
    }

    /**
     * Uses the room already known to ChatManager for the topic, otherwise fetches its info; on
     * failure only loading stops, so handleChatRoom is never called and the input stays hidden.
     */
    public static Chat constructWithChatRoomTopic(final Context context, String chatroomTopic) {
        final Chat chat = new Chat(context);

        chat.setLoading(true);
        ChatRoom chatRoom = ChatManager.getInstance().getChatRoomForTopic(chatroomTopic);
        if (chatRoom == null) {
            ChatManager.getInstance().getRoomInfo(chatroomTopic, new ChatGeneralObserver(true) {
                @Override
                protected void onSuccess(Object... args) {
                    ChatRoom chatRoom = (ChatRoom) args[0];

                    chat.handleChatRoom(chatRoom);
                }

                @Override
                protected void onFailure(String errorMessage) {
                    Log.e(errorMessage);
                    chat.setLoading(false);
                }
            });
        } else {
            chat.handleChatRoom(chatRoom);
        }

        return chat;
    }

    /**
     * Looks up the room by name and creates a global room with that name when none exists, then
     * hands it to handleChatRoom.
     */
    public static Chat constructForRoomName(final Context context, String chatroomName) {
        final Chat chat = new Chat(context);

        chat.setLoading(true);
        ChatRoom chatRoom = ChatManager.getInstance().getChatRoom(chatroomName);

        //chatroom does not exist, create a new one
        if (chatRoom == null) {
            chatRoom = ChatManager.getInstance().createGlobalChatroomWithName(chatroomName);
        }

        chat.handleChatRoom(chatRoom);

        return chat;
    }

    public static Chat constructForEntity(final Context context, InternalUser user) {
        final Chat chat = new Chat(context);

        chat.handleEntity(user);

        return chat;
    }

    public static Chat constructForDialog(final Context context, ChatRoom chatroom) {
        final Chat chat = new Chat(context);

        chat.handleChatRoom(chatroom);

        return chat;
    }

    /**
     * Bound to the main looper, so every posted runnable here runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted after userCouldNotConnectTimeoutMillis by handleChatRoom(null) and cancelled by a
     * successful join or by onPause.
     */
    private Runnable userCouldNotConnectRunnable = new Runnable() {
        @Override
        public void run() {
            showToolTip(Localisation.getLanguageStrings().ChatMessageUpdateGame);
        }
    };


    /**
     * Views are built before the observer is registered and updateView is called, since both touch
     * the list, input and placeholder.
     */
    private Chat(Context context) {
        super(context);

        buildView(context);

        chatManagerObserver = new ChatManagerObserver(true) {
            @Override
            protected void onNotification(String notification, Object... args) {
                // A chat without a room (none could be resolved) has nothing to show of any message.
                if (notification.equals(ChatManager.ChatDidReceiveMessageNotification) && chatRoom != null) {
                    ChatMessage msgInput = (ChatMessage) args[0];
                    ChatRoom chatRoomInput = (ChatRoom) args[1];

                    // Presence from the other side updates the title badge, own presence is
                    // ignored; text messages of this room are added with no sender check and the
                    // room is marked read.
                    if (msgInput.getType().equals(ChatMessage.MessageType.PRESENCE) &&
                            chatRoomInput.getTopic().equals(chatRoom.getTopic()) &&
                            !msgInput.wasSentByMe()) {
                        // The status is an int, turned into a PresenceType before picking the
                        // badge image.
                        int numPresence = ((ChatMessage.PresenceContent) msgInput.getContent()).getStatus();
                        setTitleBadge(getPresenceBitmap(PresenceType.fromInt(numPresence)));

                    } else if (msgInput.getType().equals(ChatMessage.MessageType.TEXT) && chatRoomInput.getTopic().equals(chatRoom.getTopic())) {
                        markRoomAsRead();
                        chatRoomAdapter.addMessage(msgInput);
                    }

                    // Like the branches above, only status messages of this room are shown.
                    if (msgInput.getType().equals(ChatMessage.MessageType.STATUS) && chatRoomInput.getTopic().equals(chatRoom.getTopic()) && !msgInput.wasSentByMe()) {
                        // The status row is added, then the 5 second clearing timer restarts.
                        chatRoomAdapter.addMessage(msgInput);
                        invalidateStatusMessage();
                    }

                }
            }
        };
        ChatManager.getInstance().addObserver(chatManagerObserver);
        updateView();

        statusRunnable = new Runnable() {
            @Override
            public void run() {
                // Clears the status on both the room and the adapter so the two stay in step, then
                // redraws the list.
                chatRoom.invalidateStatusMessage();
                chatRoomAdapter.invalidateStatusMessage();
                chatRoomAdapter.notifyDataSetChanged();

            }
        };
    }

    /**
     * Debounces status clearing: each new status cancels the pending clear and schedules another,
     * e.g. statuses at 0 s and 3 s clear once at 8 s.
     */
    private void invalidateStatusMessage() {
        handler.removeCallbacks(statusRunnable);
        handler.postDelayed(statusRunnable, 5000);
    }

    /**
     * Reports 4 for group and public group rooms, 3 for private rooms, 0 for any other type, and
     * the parent's value while no room is set.
     */
    @Override
    public int getSourceIdentifier() {
        if (chatRoom == null) {
            return super.getSourceIdentifier();
        }
        switch (chatRoom.getType()) {
            case ChatRoom.RoomTypePublicGroup:
            case ChatRoom.RoomTypeGroup:
                return 4;
            case ChatRoom.RoomTypePrivate:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Subscribes to connection changes once per resume cycle; each CONNECTED value rejoins and
     * reloads the room, and every value refreshes the visibility of the list, input and
     * placeholder.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A subscription left from before onPause is unsubscribed, so a new one is created here.
        if (connectionListeningSubscription == null || connectionListeningSubscription.isUnsubscribed()) {

            connectionListeningSubscription = GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<ConnectionState>() {
                @Override
                public void call(ConnectionState connectionState) {
                    if (connectionState == ConnectionState.CONNECTED) {

                        reloadChatHistory();
                    }

                    updateView();
                }
            });
        }

        if (chatRoom == null) {
            return;
        }

        // A room still subscribed only needs its history reloaded; otherwise joinRoom subscribes
        // first and then loads it.
        if (!ChatManager.getInstance().hasSubscribedChatroom(chatRoom)) {
            joinRoom();
        } else {
            loadChatHistory();
        }

        updateView();
    }

    /**
     * Cancels the pending tooltip, stops listening to connection changes and unsubscribes the
     * room, so the next onResume joins it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(userCouldNotConnectRunnable);
        tooltipView.setVisibility(View.GONE);

        if (connectionListeningSubscription != null) {
            connectionListeningSubscription.unsubscribe();
        }

        leaveChatroom(chatRoom);
    }

    private void leaveChatroom(ChatRoom chatRoom) {
        ChatManager.getInstance().unsubscribeChatRoom(chatRoom);
    }


    /**
     * Posted to the main handler so it can be called from any callback thread; when connected it
     * shows the list and shows the input only after handleChatRoom ran, otherwise it stops loading
     * and shows the no-connection placeholder.
     */
    public void updateView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (GSWAMPClient.getInstance().isConnected()) {
                    noConnectionView.setVisibility(GONE);
                    overscrollingListView.setVisibility(VISIBLE);
                    input.setVisibility(setChatRoomWasCalled ? VISIBLE : GONE);
                } else {
                    setLoading(false);
                    noConnectionView.setVisibility(VISIBLE);
                    overscrollingListView.setVisibility(GONE);
                    input.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Any title set here, including one set before a room is resolved, keeps handleChatRoom from
     * choosing its own.
     */
    @Override
    public void setTitle(String mTitle) {
        super.setTitle(mTitle);

        hasTitle = true;
    }

    /**
     * Shows the user's name with an offline badge first; a user whose client lacks the required
     * chat version gets the update tooltip and a disabled input and no room, otherwise the private
     * room is found or created and passed to handleChatRoom.
     */
    private void handleEntity(InternalUser user) {
        setTitleBadge(getPresenceBitmap(PresenceType.OFFLINE));
        setTitle(user.getDisplayName());

        if (!user.hasRequiredMinimumChatVersion()) {

            showToolTip(Localisation.getLanguageStrings().ChatMessageUpdateGame);

            input.setVisibility(View.VISIBLE);
            input.setEnabled(false);

        } else {
            setLoading(true);

            ChatRoom room = ChatManager.getInstance().getChatRoomForUser(user.getGuid());
            if (room == null) {
                room = ChatManager.getInstance().createChatRoomForUser(user);
            }

            handleChatRoom(room);
        }


    }

    /**
     * Stores the room and sets up a fresh adapter for it; a null room stops loading, sets the list
     * title when none was set and starts the tooltip timer.
     */
    private void handleChatRoom(ChatRoom chatRoom) {
        setChatRoomWasCalled = true;

        setLoading(true);

        this.chatRoom = chatRoom;
        if (chatRoom == null) {
            // nothing more loads without a room
            setLoading(false);
            if (!hasTitle) {
                setTitle(Localisation.getLanguageStrings().ChatListTitle);
            }

            // Removing before posting keeps at most one pending tooltip when this runs more than
            // once.
            handler.removeCallbacks(userCouldNotConnectRunnable);
            handler.postDelayed(userCouldNotConnectRunnable, userCouldNotConnectTimeoutMillis);

            input.setVisibility(VISIBLE);
            input.setEnabled(false);
        } else {
            chatRoomAdapter = new ChatRoomAdapter();
            overscrollingListView.setAdapter(chatRoomAdapter);

            chatRoomAdapter.setChatRoomAdapterListener(new ChatRoomAdapter.ChatRoomAdapterListener() {
                @Override
                public void avatarLongClicked(InternalUser user) {
                    showRemoveUserDialog(user);
                }
            });

            if (!hasTitle) {
                String title;
                if (chatRoom.getType() == ChatRoom.RoomTypePrivate) {
                    // A private room is titled with the other participant's display name, or with
                    // the room name when that name is empty.
                    title = TextUtils.isEmpty(chatRoom.getOtherParticipant().getDisplayName()) ? chatRoom.getName() : chatRoom.getOtherParticipant().getDisplayName();
                    setTitleBadge(getPresenceBitmap(PresenceType.OFFLINE));

                } else {
                    title = chatRoom.getName();
                }

                setTitle(title);
            }

            // Runs whether or not a title was already set, so it replaces the offline badge set
            // above with the participant's known presence.
            if (chatRoom.getType() == ChatRoom.RoomTypePrivate) {
                InternalUser otherParticipant = chatRoom.getOtherParticipant();
                setTitleBadge(getPresenceBitmap(otherParticipant.getPresence()));
            }

            input.setVisibility(View.VISIBLE);
        }

        // joinRoom does nothing when the room is null, so this is safe for both branches above.
        joinRoom();
    }

    /**
     * The dialog holds a single item, so any click on it removes the user.
     */
    private void showRemoveUserDialog(final InternalUser user) {
        new AlertDialog.Builder(getContext()).setAdapter(new SimpleStringAdapter(getContext(), new String[]{"Remove User"}), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeUserFromRoom(user);
            }
        }).create().show();
    }

    /**
     * On success the room is replaced by the updated one returned, and a toast confirms; on
     * failure the error text is shown.
     */
    private void removeUserFromRoom(InternalUser user) {
        ChatManager.getInstance().removeUserFromChatRoom(chatRoom, user, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                chatRoom = (ChatRoom) args[0];
                Toast.makeText(getContext(), "User removed", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFailure(String errorMessage) {
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts joinRoom to the main thread, since it touches the adapter and list.
     */
    private void reloadChatHistory() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                joinRoom();

            }
        });
    }

    /**
     * Offers a single Copy action; the list position minus extraViewCount gives the adapter index,
     * e.g. row 5 maps to message 3, and returning true consumes the long click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {

        new AlertDialog.Builder(getContext()).setAdapter(new SimpleStringAdapter(getContext(), new String[]{"Copy"}), new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatMessage chatMessage = chatRoomAdapter.getTextMessage(position - extraViewCount);
                // No text message at that index, for example a status row, means nothing is
                // copied.
                if (chatMessage == null) {
                    return;
                }

                ChatMessage.TextContent textContent = (ChatMessage.TextContent) chatMessage.getContent();
                // Before Honeycomb only the android.text clipboard exists; later versions store a
                // ClipData with a label.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(textContent.getMessage());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", textContent.getMessage());
                    clipboard.setPrimaryClip(clip);
                }

            }
        }).create().show();


        return true;

    }

    /**
     * Replaces the tooltip text and shows it with a 400 ms linear fade-in together with a 500 ms
     * scale-up from the center that overshoots slightly.
     */
    private void showToolTip(String messageText) {
        tooltipView.clear();
        tooltipView.addText(messageText, GetSocial.getConfiguration().getTextStyle("chat-tooltip.text-style"));
        tooltipView.setVisibility(VISIBLE);

        AnimationSet animationSet = new AnimationSet(false);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(400);
        alphaAnimation.setInterpolator(new LinearInterpolator());

        animationSet.addAnimation(alphaAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new OvershootInterpolator());

        animationSet.addAnimation(scaleAnimation);

        tooltipView.startAnimation(animationSet);
    }

    /**
     * Reverses the show animation; the view is set to GONE only in onAnimationEnd, so it stays
     * visible while it shrinks.
     */
    private void hideToolTip() {

        AnimationSet animationSet = new AnimationSet(false);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tooltipView.setVisibility(GONE);
            }
        });

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(400);
        alphaAnimation.setInterpolator(new LinearInterpolator());

        animationSet.addAnimation(alphaAnimation);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new OvershootInterpolator());

        animationSet.addAnimation(scaleAnimation);

        tooltipView.startAnimation(animationSet);
    }


    /**
     * Runs only with a room and no join or load in flight; it empties the list, then either joins
     * the room through ChatManager or, when it is already subscribed, goes straight to loading the
     * history.
     */
    private void joinRoom() {

        if (chatRoom != null && !loadingChatHistory && !joiningRoom) {
            joiningRoom = true;

            // clear the chat list; the history is loaded again once the room is joined
            chatRoomAdapter.setMessages(new ArrayList<ChatMessage>());
            chatRoomAdapter.notifyDataSetChanged();
            updateView();

            if (!ChatManager.getInstance().hasSubscribedChatroom(chatRoom)) {
                ChatManager.getInstance().joinRoom(chatRoom, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... args) {
                        // A successful join cancels the pending update tooltip.
                        handler.removeCallbacks(userCouldNotConnectRunnable);

                        // Must be cleared before loadChatHistory, which returns early while
                        // joiningRoom is true.
                        joiningRoom = false;

                        // The joined room from the response replaces the stored one before
                        // presence and history use it.
                        chatRoom = (ChatRoom) args[0];

                        fetchPresence(chatRoom);

                        loadChatHistory();
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        setLoading(false);
                        // Only loading and the flag are reset; the list stays empty until the next
                        // join.
                        joiningRoom = false;
                    }
                });
            } else {
                joiningRoom = false;

                loadChatHistory();
            }
        }
    }

    /**
     * Fetches presence only for private rooms; the response maps the other participant's guid to a
     * presence int, and a null response or a failure counts as offline.
     */
    private void fetchPresence(ChatRoom chatRoom) {
        if (chatRoom.getType() == ChatRoom.RoomTypePrivate) {
            final String guid = chatRoom.getOtherParticipant().getGuid();

            ArrayList<String> userIds = new ArrayList<>();
            userIds.add(guid);

            ChatManager.getInstance().fetchPresence(userIds, new ChatGeneralObserver(true) {
                @Override
                protected void onSuccess(Object... args) {
                    JsonObject responseObject = (JsonObject) args[0];
                    if (!GsonHelper.isNull(responseObject)) {
                        int numPresence = responseObject.get(guid).getAsInt();
                        presence = PresenceType.fromInt(numPresence);
                    } else {
                        presence = PresenceType.OFFLINE;
                    }

                    refreshTitleBadge();
                }

                @Override
                protected void onFailure(String errorMessage) {
                    presence = PresenceType.OFFLINE;
                    refreshTitleBadge();
                }
            });
        }
    }

    /**
     * Redraws the badge from presence; other room types keep no badge.
     */
    private void refreshTitleBadge() {
        if (chatRoom.getType() == ChatRoom.RoomTypePrivate) {
            setTitleBadge(getPresenceBitmap(presence));
        }
    }

    /**
     * Clears room and adapter, then asks for the newest page by passing an empty id rather than a
     * message id; an empty result ends loading and shows the new-chat tooltip.
     */
    private void loadChatHistory() {
        if (!loadingChatHistory && !joiningRoom) {
            loadingChatHistory = true;

            chatRoomAdapter.setMessages(new ArrayList<ChatMessage>());
            chatRoom.setMessages(new ArrayList<ChatMessage>());
            chatRoomAdapter.notifyDataSetChanged();
            updateView();

            ChatManager.getInstance().getMessagesForRoom(chatRoom, "", HISTORY_MSG_PER_PAGE, new ChatGeneralObserver(true) {
                @Override
                protected void onSuccess(Object... args) {

                    ArrayList<ChatMessage> messagesRetrieved = (ArrayList) args[0];

                    if (messagesRetrieved.size() == 0) {
                        setLoading(false);
                        loadingChatHistory = false;

                        showToolTip(Localisation.getLanguageStrings().NewChatToolTip);
                        updateView();

                        return;
                    }
                    chatRoom.addMessages(messagesRetrieved);
                    chatRoomAdapter.setMessages(messagesRetrieved);
                    chatRoomAdapter.notifyDataSetChanged();

                    hideToolTip();
                    updateView();

                    // Scrolls to the last message below the extra rows, e.g. 20 messages gives row
                    // 22, offset by the spacer height.
                    overscrollingListView.setSelectionFromTop(messagesRetrieved.size() + extraViewCount, scale(16));

                    setLoading(false);
                    // Loading ends before the room is marked read, so a failing mark has no effect
                    // on the list.
                    loadingChatHistory = false;

                    markRoomAsRead();
                }

                @Override
                protected void onFailure(String errorMessage) {
                    setLoading(false);
                    loadingChatHistory = false;
                }


            });
        }
    }


    /**
     * Builds a weighted frame holding the tooltip, the no-connection placeholder and the list, and
     * adds the input bar below it as a second static view; the input starts hidden until a room is
     * resolved.
     */
    private void buildView(final Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);

        FrameLayout contentFrame = new FrameLayout(context);
        contentFrame.setLayoutParams(layoutParams);

        addStaticView(contentFrame);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scale(213), scale(85), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = scale(10);
        tooltipView = new MultiTextView(context);
        tooltipView.setLayoutParams(params);
        tooltipView.setPadding(scale(10), 0, scale(10), scale(10));
        tooltipView.setMaxLines(3);
        tooltipView.setGravity(Gravity.CENTER);
        tooltipView.setVisibility(GONE);
        CompatibilityManager.viewSetBackground(tooltipView, GetSocial.getConfiguration().getDrawable("chat-tooltip.bg-image"));
        contentFrame.addView(tooltipView);

        noConnectionView = new EmptyView(getContext());
        noConnectionView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
        noConnectionView.setEmptyTitle(getLanguageStrings().ConnectionLostTitle);
        noConnectionView.setEmptyText(getLanguageStrings().ConnectionLostMessage);
        noConnectionView.setVisibility(GONE);
        contentFrame.addView(noConnectionView);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        overscrollingListView = new OverscrollingListView(context, new OverscrollView(context), null);
        overscrollingListView.setLayoutParams(params);
        // Stacking from the bottom with normal transcript mode keeps the newest messages at the
        // bottom and follows new rows when already scrolled to the end.
        overscrollingListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        overscrollingListView.setStackFromBottom(true);
        overscrollingListView.setDivider(null);
        overscrollingListView.setOnItemLongClickListener(this);
        overscrollingListView.setCacheColorHint(Color.TRANSPARENT);
        contentFrame.addView(overscrollingListView);

        // spacer header view at the top of the list
        AbsListView.LayoutParams absParams = new AbsListView.LayoutParams(0, scale(16));
        View headerView = new View(context);
        headerView.setLayoutParams(absParams);
        overscrollingListView.addHeaderView(headerView);

        // Sends the trimmed text as a new text message from the session user with an empty id and
        // the current time; blank input or a missing room sends nothing.
        input = new Input(getContext(), getLanguageStrings().ChatInputFieldPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(Input i, String content) {

                String trimmedContent = input.getText().trim();

                if (chatRoom == null || trimmedContent.length() <= 0) {
                    return;
                }

                final InternalUser user = Session.getInstance().get(Entity.Type.USER).getResource();

                final ChatMessage msg = new ChatMessage("", new Date(), user);

                ChatMessage.TextContent textContent = new ChatMessage.TextContent(trimmedContent);
                msg.setContent(textContent);
                msg.setType(ChatMessage.MessageType.TEXT);

                final GetSocial.GetSocialAction actionType;
                // Only a public group counts as public. Every other type is reported as a private
                // message.
                if (chatRoom.getType() == ChatRoom.RoomTypePublicGroup) {
                    actionType = GetSocial.GetSocialAction.ActionSendPublicChatMessage;
                } else {
                    actionType = GetSocial.GetSocialAction.ActionSendPrivateChatMessage;
                }
                // With an action listener set, sending waits for its finalizer and is dropped when
                // it answers false; without one the message is sent at once.
                if (GetSocial.getInstance().getOnActionPerformListener() != null) {
                    GetSocial.OnActionPerformListener actionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
                    actionPerformListener.onActionPerform(actionType, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                        @Override
                        public void finalize(boolean performAction) {
                            if (performAction) {
                                doSend(msg);
                            }
                        }
                    });
                } else {
                    doSend(msg);
                }
            }

            // Each text change sends a typing status for this room from the session user.
            @Override
            public void onTextChanged() {
                InternalUser user = Session.getInstance().get(Entity.Type.USER).getResource();
                ChatManager.getInstance().sendStatusMessage(ChatMessage.StatusContent.TYPING, chatRoom, user);
            }
        });
        input.setVisibility(GONE);
        input.setContentDescription("Post Text Field");
        input.setKeepKeyBoardOpen(true);
        // Input is capped at 1000 characters.
        input.setLimit(1000);
        input.showTopDivider();
        input.setBackgroundConfiguration(GetSocial.getConfiguration(), "chat-input-bar.bg-color");

        addStaticView(input);
    }

    /**
     * Sends through ChatManager; the room is replaced only when the response carries one, and the
     * input is cleared whether or not sending succeeds.
     */
    private void doSend(final ChatMessage msg) {
        ChatManager.getInstance().sendMessage(msg, chatRoom, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {

                if (args != null && args.length >= 1) {
                    Chat.this.chatRoom = (ChatRoom) args[0];
                }

                // The new-chat tooltip goes away once a message was sent.
                if (tooltipView.getVisibility() == View.VISIBLE) {
                    hideToolTip();
                }

                input.clear();
            }

            @Override
            protected void onFailure(String errorMessage) {

                input.clear();
            }
        });
    }


    /**
     * Opens the list of users the session user follows; picking one adds that user to this room
     * and returns at once, without waiting for the add to finish, and a successful add replaces
     * the stored room.
     */
    private void showUserList() {
        CoreEntityList coreEntityList = new CoreEntityList(getContext());

        coreEntityList.setGuid(Session.getInstance().get(Entity.Type.USER).getGuid());
        coreEntityList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
        coreEntityList.setTitle(getLanguageStrings().ProfileSendChatMessageButton);
        coreEntityList.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
            @Override
            public void onCoreEntitySelected(CoreEntity entity) {
                InternalUser user = new InternalUser(entity.getGuid(), entity.getDisplayName(), entity.getAvatarUrl(), null);
                ChatManager.getInstance().addUserToChatroom(user, chatRoom, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... args) {

                        chatRoom = (ChatRoom) args[0];
                    }

                    @Override
                    protected void onFailure(String errorMessage) {

                    }
                });

                previous();
            }

            @Override
            public void onCancel() {

            }
        });

        next(coreEntityList);
    }

    /**
     * Only ONLINE and OFFLINE have badge images; any other presence, or null, yields a null
     * bitmap.
     */
    private Bitmap getPresenceBitmap(PresenceType pt) {
        Bitmap bitmap;
        if (pt == null) {
            bitmap = null;
        } else {
            switch (pt) {

                case ONLINE:
                    bitmap = GetSocial.getConfiguration().getBitmap("presence-online.bg-image");
                    break;
                case OFFLINE:
                    bitmap = GetSocial.getConfiguration().getBitmap("presence-offline.bg-image");
                    break;
                default:
                    bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * Asks ChatManager to mark the room read; the result is only logged.
     */
    private void markRoomAsRead() {
        ChatManager.getInstance().markChatRoomAsRead(chatRoom, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                Log.v("Room marked as read - " + chatRoom.getTopic());
            }

            @Override
            protected void onFailure(String errorMessage) {
                Log.e(errorMessage);
            }
        });

    }

}
