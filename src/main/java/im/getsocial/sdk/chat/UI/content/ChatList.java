/*
 * Screen listing the current user's private chat rooms, with a placeholder for no rooms and
 * another for no server connection. On construction it builds the view and hooks row clicks: a tap
 * opens the chat, and a long press offers to mute the room. It then shows loading, registers a
 * ChatManager observer and starts room discovery. When discovery succeeds, the presence of each
 * room's other participant is fetched into the adapter. onResume and onPause add and drop a
 * subscription to the WAMP connection state. Every data or connection change funnels into
 * updateView, which switches visibility on the main thread and rebuilds the bottom action button.
 */
package im.getsocial.sdk.chat.UI.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.ChatAdapter;
import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

public class ChatList extends ContentView {
    private static final String TAG = ChatList.class.getSimpleName();

    /**
     * Tag used by createButton and removeButton to find the action button again inside
     * linearLayout.
     */
    private final String ASSET_BUTTON_TAG = "ASSET_BUTTON_TAG";
    private final String DIVIDER_TAG = "DIVIDER_TAG";
    /**
     * The list, the two placeholders and the button all live inside frameLayout, built by
     * buildView. updateView decides which of them are visible.
     */
    private OverscrollingListView listView;
    private EmptyView noChatsView;
    private EmptyView noConnectionView;
    private FrameLayout frameLayout;
    private LinearLayout linearLayout;

    /**
     * True between onResume and onPause. The bottom buttons ignore clicks while it is false.
     */
    private boolean active;

    private ChatAdapter chatAdapter = new ChatAdapter();
    private ChatManagerObserver chatManagerObserver;
    private Subscription connectionListeningSubscription;
    /**
     * Bound to the main looper so that updateView can be called from observer and subscription
     * callbacks on any thread, while views are changed only on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ChatList(Context context) {
        super(context);

        setTitle(Localisation.getLanguageStrings().ChatListTitle);
        buildView();

        listView.setAdapter(chatAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap opens the tapped room in a Chat content view pushed with next.
                next(Chat.constructForDialog(getContext(), chatAdapter.getItem(position)));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The dialog holds one entry, so which is always 0. The string comparison in
                // onClick still ties the action to the label rather than the position.
                final String[] items = {Localisation.getLanguageStrings().ChatListBlockUser};
                // The room pressed now; the adapter may have changed by the time the dialog item
                // is chosen.
                final ChatRoom chatRoom = chatAdapter.getItem(position);

                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setAdapter(new SimpleStringAdapter(getContext(), items), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (items[which].equals(Localisation.getLanguageStrings().ChatListBlockUser)) {
                                ChatManager.getInstance().muteRoom(chatRoom, new ChatGeneralObserver(true) {
                                    @Override
                                    protected void onSuccess(Object... args) {
                                        processMuteChatroomSuccess(chatRoom);
                                    }

                                    @Override
                                    protected void onFailure(String errorMessage) {
                                        Log.e(TAG, errorMessage);
                                    }
                                });
                            }
                        }
                    })
                    .setCancelable(true)
                    .create();

                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });

        // Loading is cleared once discovery ends or updateView sees no connection.
        setLoading(true);
        subscribeForChatNotifications();
    }

    private void processMuteChatroomSuccess(ChatRoom chatRoom) {
        Log.i(TAG, chatRoom.getTopic() + " muted");
    }

    private void subscribeForChatNotifications() {
        // Rooms already known to ChatManager are shown at once, before discovery answers.
        if (ChatManager.getInstance().getPrivateChatRooms().size() > 0) {
            chatAdapter.setChatRooms(ChatManager.getInstance().getPrivateChatRooms());
        }

        // Subscribe to chat notifications to be up-to-date all the time.
        chatManagerObserver = new ChatManagerObserver(true) {
            @Override
            protected void onNotification(String notification, Object... args) {
                chatAdapter.setChatRooms(ChatManager.getInstance().getPrivateChatRooms());
                chatAdapter.notifyDataSetChanged();
                updateView();
            }
        };

        ChatManager.getInstance().addObserver(chatManagerObserver);

        // Discovery success and failure both refresh the view and clear loading. Only success goes
        // on to fetch presence.
        ChatManager.getInstance().discoverRooms(new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                chatAdapter.setChatRooms(ChatManager.getInstance().getPrivateChatRooms());
                updateView();
                setLoading(false);
                fetchAndSetPresence();
            }

            @Override
            protected void onFailure(String errorMessage) {
                updateView();
                setLoading(false);
            }
        });
    }

    /**
     * Builds one id per private room, from its other participant, and asks the server for their
     * presence. With no rooms it returns without a request.
     */
    private void fetchAndSetPresence() {
        final ArrayList<String> userIds = new ArrayList<>();

        for (ChatRoom chatRoom: ChatManager.getInstance().getPrivateChatRooms()) {
            userIds.add(chatRoom.getOtherParticipant().getGuid());
        }

        if (userIds.size() == 0) {
            return;
        }

        ChatManager.getInstance().fetchPresence(userIds, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                // The response is a JSON object keyed by user id with an integer presence value.
                // Each value is converted with PresenceType.fromInt, and the whole map is handed
                // to the adapter.
                JsonObject responseObject = (JsonObject) args[0];
                if (responseObject != null) {
                    HashMap<String, InternalUser.PresenceType> presences = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry: responseObject.entrySet()) {
                        // getAsInt throws if a value is not numeric, which ends the loop before
                        // setPresences is called.
                        int numPresence = entry.getValue().getAsInt();
                        presences.put(entry.getKey(), InternalUser.PresenceType.fromInt(numPresence));
                    }

                    chatAdapter.setPresences(presences);
                    updateView();
                } else {
                    Log.e(TAG, "Could not fetch presence");
                }
            }

            @Override
            protected void onFailure(String errorMessage) {
                Log.e(TAG, errorMessage);
            }
        });
    }

    @Override
    public void onResume() {
        active = true;

        updateView();

        // Refreshes the view on every connection state change, so it switches between the list and
        // the no-connection placeholder. Made while the view is shown, so a closed list is let go.
        if (connectionListeningSubscription == null || connectionListeningSubscription.isUnsubscribed()) {
            // The handler fires once per connection-state emission, and updateView chooses the
            // list or the no-connection placeholder each time.
            connectionListeningSubscription = GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
                @Override
                public void call(GSWAMPClient.ConnectionState connectionState) {
                    updateView();
                }
            });
        }
    }

    @Override
    public void onPause() {
        active = false;

        if (connectionListeningSubscription != null) {
            // unsubscribe leaves the field set, so onResume sees isUnsubscribed and creates a new
            // subscription.
            connectionListeningSubscription.unsubscribe();
        }
    }

    @Override
    public int getSourceIdentifier() {
        return 2;
    }

    public void updateView() {
        // The work is posted rather than run inline, so calls from network callbacks change views
        // on the main thread only. Several calls made close together each run in turn.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (GSWAMPClient.getInstance().isConnected()) {
                    refreshButton(true);
                    noConnectionView.setVisibility(GONE);
                    // When connected, the list stays visible even with no rooms. The no-rooms
                    // placeholder sits under it in frameLayout and is shown when the adapter is
                    // empty.
                    noChatsView.setVisibility(chatAdapter.isEmpty() ? VISIBLE : GONE);
                    listView.setVisibility(VISIBLE);
                } else {
                    // Losing the connection also ends the loading state, so the constructor's
                    // setLoading(true) is not left on screen.
                    setLoading(false);
                    refreshButton(false);
                    noConnectionView.setVisibility(VISIBLE);
                    noChatsView.setVisibility(GONE);
                    listView.setVisibility(GONE);
                }
            }
        });
    }

    private void refreshButton(boolean connected) {
        // The old divider and button are removed first. updateView runs often, and without this
        // each call would stack another pair at the bottom.
        removeButton();

        if (connected) {
            // Assumes the session already holds a USER entity. A null resource here would throw on
            // getRelationshipsSummary.
            InternalUser user = Session.getInstance().get(Session.Entity.Type.USER).getResource();

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height"));
            View divider = new View(getContext());
            divider.setLayoutParams(layoutParams);
            divider.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
            // Tagged so that removeButton takes it away with the button.
            divider.setTag(DIVIDER_TAG);
            linearLayout.addView(divider);

            AssetButton button;

            // Users who follow at least one person get the start-chat button. Users with no
            // relationships summary, or a followed count of 0, get the invite button.
            if (user.getRelationshipsSummary() != null && user.getRelationshipsSummary().getNumberOfFollowed() != 0) {
                button = getStartChatButton();
            } else {
                button = getSmartInviteButton();
            }

            linearLayout.addView(button);

            // Bottom padding of scale(68) matches the button height set in createButton, so the
            // placeholders' content is not hidden behind the button.
            noChatsView.setPadding(0, 0, 0, scale(68));
            noConnectionView.setPadding(0, 0, 0, scale(68));
        }
    }

    private AssetButton getSmartInviteButton() {
        AssetButton button = createButton(Localisation.getLanguageStrings().InviteFriends,
                "invite-friends-button.bg-image-normal",
                "invite-friends-button.bg-image-normal-insets",
                "invite-friends-button.bg-image-pressed",
                "invite-friends-button.bg-image-pressed-insets",

                "invite-friends-button.text-style",
                "invite-friends-button.text-y-offset-normal",
                "invite-friends-button.text-y-offset-pressed",
                "invite-friends-button.bar-color");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks arriving while paused are ignored.
                if (active) {
                    GetSocial.getInstance().onInviteButtonClickListenerIntent(PluginUtils.Source.ChatRoomList);
                }
            }
        });
        return button;
    }

    private AssetButton getStartChatButton() {
        AssetButton button = createButton(Localisation.getLanguageStrings().ProfileSendChatMessageButton,
                "start-chat-button.bg-image-normal",
                "start-chat-button.bg-image-normal-insets",
                "start-chat-button.bg-image-pressed",
                "start-chat-button.bg-image-pressed-insets",

                "start-chat-button.text-style",
                "start-chat-button.text-y-offset-normal",
                "start-chat-button.text-y-offset-pressed",
                "start-chat-button.bar-color");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (active) {
                    // Opens the list of users the current user follows. Picking one with a
                    // non-null guid pushes a chat with that user; cancelling does nothing.
                    CoreEntityList coreEntityList = new CoreEntityList(getContext());
                    coreEntityList.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
                    coreEntityList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
                    coreEntityList.setTitle(Localisation.getLanguageStrings().ProfileSendChatMessageButton);
                    coreEntityList.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
                        @Override
                        public void onCoreEntitySelected(CoreEntity coreEntity) {
                            final String guid = coreEntity.getGuid();

                            if (guid != null) {
                                next(Chat.constructWithUserId(getContext(), guid));
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    next(coreEntityList);
                }
            }
        });
        return button;
    }

    private AssetButton createButton(String text,
                                     String propertyBgImageNormal,
                                     String propertyBgImageNormalInsets,
                                     String propertyBgImagePressed,
                                     String propertyBgImagePressedInsets,
                                     String propertyTextStyle,
                                     String propertyTextYOffsetNormal,
                                     String propertyTextYOffsetPressed,
                                     String propertyBarColor) {
        // Full-width bar with a fixed scaled height of 68. The other layout values come from the
        // configuration keys passed in.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, scale(68));
        AssetButton assetButton = new AssetButton(getContext(), propertyBgImageNormal, propertyBgImageNormalInsets, propertyBgImagePressed, propertyBgImagePressedInsets);
        assetButton.setTextStyle(GetSocial.getConfiguration().getTextStyle(propertyTextStyle));
        assetButton.setTextYOffsets(GetSocial.getConfiguration().getDimension(propertyTextYOffsetNormal), GetSocial.getConfiguration().getDimension(propertyTextYOffsetPressed));
        assetButton.setBackgroundColor(GetSocial.getConfiguration().getColor(propertyBarColor));
        assetButton.setLayoutParams(layoutParams);
        assetButton.setPadding(scale(10), scale(10), scale(10), scale(10));
        assetButton.setText(text);
        // This tag is what lets removeButton find and drop the button later.
        assetButton.setTag(ASSET_BUTTON_TAG);
        return assetButton;
    }

    private void removeButton() {
        // Each lookup returns one view, and refreshButton adds at most one tagged button and one
        // tagged divider per pass, after removing the previous pair.
        AssetButton button = linearLayout.findViewWithTag(ASSET_BUTTON_TAG);
        if (button != null) {
            linearLayout.removeView(button);
        }
        View divider = linearLayout.findViewWithTag(DIVIDER_TAG);
        if (divider != null) {
            linearLayout.removeView(divider);
        }
    }

    private void buildView() {
        // Zero height with weight 1 lets frameLayout take the space left in a vertical
        // LinearLayout parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);

        frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(layoutParams);
        addStaticView(frameLayout);

        noChatsView = new EmptyView(getContext());
        noChatsView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-chat-messages-placeholder.bg-image"));
        noChatsView.setEmptyTitle(Localisation.getLanguageStrings().ChatListPlaceholderTitle);
        noChatsView.setEmptyText(Localisation.getLanguageStrings().ChatListPlaceholderMessage);
        noChatsView.setVisibility(GONE);
        frameLayout.addView(noChatsView);

        noConnectionView = new EmptyView(getContext());
        noConnectionView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
        noConnectionView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
        noConnectionView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
        noConnectionView.setVisibility(GONE);
        frameLayout.addView(noConnectionView);

        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Added after both placeholders, so it draws above them. A placeholder is visible only
        // where the list is hidden or has no rows.
        frameLayout.addView(linearLayout);

        listView = new OverscrollingListView(getContext(), null, null);
        // Weight 1 lets the list fill the column, and the divider and button added later by
        // refreshButton keep their fixed heights below it.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        listView.setCacheColorHint(Color.TRANSPARENT);
        // A height of 0 removes the list's built-in row dividers.
        listView.setDividerHeight(0);
        linearLayout.addView(listView);
    }
}
