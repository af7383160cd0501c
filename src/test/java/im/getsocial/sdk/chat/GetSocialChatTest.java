/*
 * Checks whether chat is enabled for a given sign-in, and what the conversation list shows for
 * Ann, against the ServerTest server.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import im.getsocial.sdk.chat.UI.content.ChatList;

import org.junit.Test;

import java.util.List;

public class GetSocialChatTest extends ServerTest {

    @Test
    public void chatIsEnabledOnlyForASignedInAppWithChat() {
        // An unknown app key makes sign-in fail.
        assertFalse(signIn("no-such-key", "u-ann"));
        // An app without chat still signs in, but chat reports itself disabled.
        assertTrue(signIn("no-chat-app-key", "u-ann"));
        assertFalse(GetSocialChat.getInstance().isEnabled());
        signIn("u-ann");
        assertTrue(GetSocialChat.getInstance().isEnabled());
    }

    @Test
    public void conversationListShowsPrivateRoomsNewestFirst() {
        signIn("u-ann");
        Activity activity = activity();
        GetSocialChat.getInstance().createChatListView().show(activity);
        View content = activity.findViewById(android.R.id.content);
        ListView list = find(content, ListView.class);
        // Ann has two private rooms.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        List<String> first = texts(list.getAdapter().getView(0, null, list));
        // The newest room, Cid's, comes first, with its last message.
        assertTrue(first.toString(), first.contains("Cid") && first.contains("Thanks, it took me ages."));
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("Bob"));
        // The list also shows the Start chat control.
        assertTrue(texts(content).contains("Start chat"));
    }
}
