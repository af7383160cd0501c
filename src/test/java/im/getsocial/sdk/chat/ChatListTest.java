/*
 * Drives the chat list screen end to end under Robolectric against the test server of ServerTest.
 * Each test signs a user in, shows a view in the activity from activity() and polls the visible
 * texts with waitFor. The tests cover the empty placeholder, unread row colours, opening a chat,
 * blocking a room, starting a chat with a followed user, the invite button, live messages
 * reordering rooms and the unread count, and recovery after the server stops and starts again.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import im.getsocial.sdk.chat.UI.content.Chat;
import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.CoreEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ChatListTest extends ServerTest {

    private View show(String user) {
        signIn(user);
        Activity activity = activity();
        GetSocialChat.getInstance().createChatListView().show(activity);
        // Returns the activity's content root, so a caller can search whatever the shown view
        // added.
        return activity.findViewById(android.R.id.content);
    }

    private static ListView rooms(View content) {
        ListView list = find(content, ListView.class);
        // Waits until the adapter holds two rows, the room count the tests expect for u-ann.
        waitFor(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    private static boolean unread(ListView list, int row) {
        // A row counts as unread when its background ColorDrawable has the configured unread
        // colour; a background of another drawable type would throw ClassCastException.
        return ((ColorDrawable) list.getAdapter().getView(row, null, list).getBackground()).getColor()
                == GetSocial.getConfiguration().getColor("notification-list-item.bg-color-unread");
    }

    @Test
    public void placeholderWithoutRoomsAndUnreadRowColour() {
        // u-dan has no rooms, so the placeholder appears, while u-ann's list shows rows and no
        // placeholder.
        View dan = show("u-dan");
        waitFor(() -> texts(dan).contains("No chats yet"));
        View content = show("u-ann");
        ListView list = rooms(content);
        assertFalse(texts(content).contains("No chats yet"));
        // In u-ann's data, the first row is unread and the second is read.
        assertTrue(unread(list, 0));
        assertFalse(unread(list, 1));
    }

    @Test
    public void tappingARowOpensItsChatWithHistory() {
        View content = show("u-ann");
        rooms(content).performItemClick(null, 0, 0);
        // Cid's name and both messages appearing shows that the first room opened with its history
        // loaded.
        waitFor(() -> texts(content).containsAll(List.of("Cid", "Nice score yesterday!", "Thanks, it took me ages.")));
    }

    @Test
    public void blockingARowStopsItsMessagesReachingTheUser() throws Exception {
        ListView list = rooms(show("u-ann"));
        // A second connection as u-ann, subscribed to p:1, records what the server sends her for
        // that room, so its lists show whether blocking stopped delivery.
        Peer ann = peer("u-ann");
        ann.subscribe("p:1");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A long press on the second row opens a dialog whose only item is "Block user".
        assertEquals(List.of("Block user"), texts(dialog.getListView().getAdapter().getView(0, null, dialog.getListView())));
        shadowOf(dialog).clickOnItem(0);
        // The pause gives the block time to reach the server before Bob speaks.
        settle(300);
        peer("u-bob").say("p:1", "Still on?");
        settle(300);
        // Both lists empty means no event or call for p:1 reached Ann after the block.
        assertTrue(ann.events.isEmpty() && ann.invocations.isEmpty());
    }

    @Test
    public void startChatOpensTheChatWithAFollowedUser() {
        View content = show("u-ann");
        waitFor(() -> texts(content).contains("Start chat"));
        // u-ann follows people, so the button here is "Start chat"; it replaces the content with a
        // list of followed users.
        find(content, AssetButton.class).performClick();
        ListView people = find(content, ListView.class);
        waitFor(() -> people.getAdapter().getCount() == 2);
        // The name is read before the click, so the opened chat can be checked for it.
        String name = ((CoreEntity) people.getItemAtPosition(1)).getDisplayName();
        people.performItemClick(null, 1, 1);
        waitFor(() -> find(content, Chat.class) != null && texts(find(content, Chat.class)).contains(name));
    }

    @Test
    public void inviteButtonForAUserFollowingNobodyCallsTheApp() {
        List<PluginUtils.Source> sources = new ArrayList<>();
        // u-cid follows nobody, so the screen offers "Invite friends", and its click must reach
        // this listener with the ChatRoomList source.
        GetSocial.getInstance().setOnInviteButtonClickListener(sources::add);
        try {
            View content = show("u-cid");
            waitFor(() -> texts(content).contains("Invite friends"));
            find(content, AssetButton.class).performClick();
            assertEquals(List.of(PluginUtils.Source.ChatRoomList), sources);
        } finally {
            // Cleared in finally so that no later test inherits the listener.
            GetSocial.getInstance().setOnInviteButtonClickListener(null);
        }
    }

    @Test
    public void liveMessageMovesRoomUpAndUnreadCountFollows() throws Exception {
        List<Integer> heard = new ArrayList<>();
        GetSocialChat.getInstance().setOnUnreadConversationsCountChangedListener(heard::add);
        try {
            ListView list = rooms(show("u-ann"));
            // The count starts at 1, u-ann's one unread room.
            waitFor(() -> GetSocialChat.getInstance().getUnreadConversationsCount() == 1);
            // the list has not joined p:1: the server invites the client with its first message
            peer("u-bob").say("p:1", "Rematch?");
            // The new message moves p:1 to the top row, and the top row shows the new text.
            waitFor(() -> texts(list.getAdapter().getView(0, null, list)).contains("Rematch?"));
            assertTrue(unread(list, 0));
            assertEquals(2, GetSocialChat.getInstance().getUnreadConversationsCount());
            // The listener's latest value must match the count, now 2.
            assertEquals(2, (int) heard.get(heard.size() - 1));
            list.performItemClick(null, 0, 0);
            // Opening the top room marks it read, and the listener then hears the count fall back
            // to 1.
            waitFor(() -> heard.get(heard.size() - 1) == 1);
            assertEquals(1, GetSocialChat.getInstance().getUnreadConversationsCount());
        } finally {
            GetSocialChat.getInstance().setOnUnreadConversationsCountChangedListener(null);
        }
    }

    @Test
    public void listAndOpenChatComeBackAfterConnectionLoss() throws Exception {
        View content = show("u-ann");
        ListView list = rooms(content);
        server.stop();
        // While the server is down, the list is hidden and the lost-connection title is shown.
        waitFor(() -> texts(content).contains("No connection") && !list.isShown());
        server.start();
        waitFor(() -> !texts(content).contains("No connection") && list.isShown());
        // one divider and one button below the list, however often it was drawn
        assertEquals(3, ((ViewGroup) find(content, AssetButton.class).getParent()).getChildCount());
        list.performItemClick(null, 0, 0);
        waitFor(() -> texts(content).contains("Nice score yesterday!"));
        server.stop();
        waitFor(() -> texts(content).contains("No connection"));
        server.start();
        // A message from Cid in p:2 reaching the open chat shows the chat rejoined after the
        // restart.
        peer("u-cid").say("p:2", "Back online?");
        waitFor(() -> texts(content).contains("Back online?"));
        // back in the list, it follows the connection again; once closed, no more
        find(content, Chat.class).previous();
        ChatList chats = find(content, ChatList.class);
        server.stop();
        waitFor(() -> texts(chats).contains("No connection"));
        server.start();
        waitFor(() -> !texts(chats).contains("No connection"));
        // After the views are closed, the old list's texts must stop following the connection,
        // which the check below confirms.
        closeViews();
        // a chat opened by user id resolves its room after it is shown; it opens at its newest row
        new Instrumentation().setInTouchMode(true);
        Activity activity = activity();
        GetSocialChat.getInstance().createChatViewForUserId("u-cid").show(activity);
        View chat = activity.findViewById(android.R.id.content);
        waitFor(() -> texts(chat).contains("Back online?"));
        server.stop();
        waitFor(() -> texts(chat).contains("No connection"));
        // The closed list does not show the lost-connection text while the new chat does.
        assertFalse(texts(chats).contains("No connection"));
        server.start();
        peer("u-cid").say("p:2", "Still there?");
        waitFor(() -> texts(chat).contains("Still there?"));
    }
}
