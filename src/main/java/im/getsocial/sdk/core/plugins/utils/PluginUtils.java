package im.getsocial.sdk.core.plugins.utils;

public class PluginUtils {

    /**
     * The screen an invite was started from, handed to the app's invite listener.
     */
    public enum Source {
        /**
         * The chat list's invite button reports this value to the listener.
         */
        ChatRoomList
    }
}
