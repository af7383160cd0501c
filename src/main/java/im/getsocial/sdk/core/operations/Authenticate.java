package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * Signs the app and its user in: the API answers with the app, the user and the chat server's
 * address. An unknown app key or user is refused.
 */
public class Authenticate extends OperationBase {
    public String appKey;
    public String userGuid;
    public AuthGame game;
    public InternalUser user;
    public String wampUrl;

    /**
     * Fields are set one by one: a missing "app", "user" or "wamp" member throws partway, failing
     * the run with earlier fields already set.
     */
    @Override
    protected void execute() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("app_key", appKey);
        body.addProperty("user_guid", userGuid);
        JsonObject response = request("POST", "/auth", body);
        game = AuthGame.fromJson(response.getAsJsonObject("app"));
        user = InternalUser.fromJson(response.getAsJsonObject("user"));
        wampUrl = response.get("wamp").getAsString();
    }
}
