/*
 * Provides one shared set of English interface texts. Every call to getLanguageStrings returns the
 * same instance, so assigning one of its public fields changes that text for every caller.
 */
package im.getsocial.sdk.core.strings;

/**
 * The texts the screens show, in English.
 */
public class Localisation {

    /**
     * Each field holds a default text; the chat tests look for several of them on screen, such as
     * "No chats yet", "Block user", "Start chat", "Invite friends" and "No connection".
     */
    public static class LanguageStrings {
        public String ChatInputFieldPlaceholder = "Type a message";
        public String ChatListBlockUser = "Block user";
        public String ChatListPlaceholderMessage = "Start a chat with one of the people you follow.";
        public String ChatListPlaceholderTitle = "No chats yet";
        public String ChatListTitle = "Chats";
        public String ChatMessageUpdateGame = "This player has to update the game before you can chat.";
        public String ChatViewTimestampYesterday = "Yesterday";
        public String ConnectionLostMessage = "Check your internet connection.";
        public String ConnectionLostTitle = "No connection";
        public String InviteFriends = "Invite friends";
        public String NewChatToolTip = "Say hello!";
        public String ProfileSendChatMessageButton = "Start chat";
        public String PullDownToRefresh = "Pull down to load older messages";
        public String ReleaseToRefresh = "Release to load older messages";
        public String TimestampYesterday = "Yesterday";
    }

    /**
     * Created once when the class loads and never replaced.
     */
    private static final LanguageStrings ENGLISH = new LanguageStrings();

    public static LanguageStrings getLanguageStrings() {
        return ENGLISH;
    }
}
