/*
 * Holds the signed-in app's chat flag, parsed from the API's app object.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

/**
 * The signed-in app, as the API describes it.
 */
public class AuthGame {
    private boolean chatEnabled;

    public static AuthGame fromJson(JsonObject json) {
        AuthGame game = new AuthGame();
        // A missing chat_enabled key makes get return null, so this line throws.
        game.chatEnabled = json.get("chat_enabled").getAsBoolean();
        return game;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }
}
