package im.getsocial.example;

import android.app.Activity;
import android.os.Bundle;

import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.util.Log;

/**
 * A game's screen: signs its user in and opens the user's conversations. The API address, app key
 * and user come from the intent, and default to the server stand-in on this machine.
 */
public class ChatListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String api = extra("api", "http://127.0.0.1:8080");
        GetSocial.getInstance().signIn(api, extra("appKey", "demo-app-key"), extra("user", "u-ann"), new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                GetSocialChat.getInstance().createChatListView().show(ChatListActivity.this);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.e("Sign-in refused by " + api);
            }
        });
    }

    private String extra(String name, String fallback) {
        String value = getIntent().getStringExtra(name);
        return value == null ? fallback : value;
    }
}
