package im.getsocial.sdk.core;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.Authenticate;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Entry point of the SDK: signs the app and its user in, and hands the app's listeners what the
 * screens ask of them.
 */
public class GetSocial {

    public enum GetSocialAction {
        ActionOpenChatList, ActionOpenPrivateChat, ActionOpenPublicChat, ActionSendPrivateChatMessage, ActionSendPublicChatMessage
    }

    /**
     * Asked before each action; nothing happens until the finalizer is called with true.
     */
    public interface OnActionPerformListener {
        void onActionPerform(GetSocialAction action, ActionFinalizer finalizer);

        interface ActionFinalizer {
            void finalize(boolean shouldPerformAction);
        }
    }

    public interface OnUserAvatarClickHandler {
        void onUserAvatarClick(InternalUser user);
    }

    public interface OnInviteButtonClickListener {
        void onInviteButtonClick(PluginUtils.Source source);
    }

    private static final GetSocial singleton = new GetSocial();

    private String apiUrl;
    private OnActionPerformListener onActionPerformListener;
    private OnUserAvatarClickHandler onUserAvatarClickHandler;
    private OnInviteButtonClickListener onInviteButtonClickListener;

    public static GetSocial getInstance() {
        return singleton;
    }

    public static Configuration getConfiguration() {
        return Configuration.getInstance();
    }

    /**
     * Authenticates the app key and the user against the API at apiUrl, puts both in the session
     * and connects to the chat server that the API names. The observer hears of success once the
     * chat server has welcomed the user, and of failure when the sign-in is refused.
     */
    public void signIn(String apiUrl, String appKey, String userGuid, final OperationObserver observer) {
        this.apiUrl = apiUrl;
        final Authenticate authenticate = new Authenticate();
        authenticate.appKey = appKey;
        authenticate.userGuid = userGuid;
        authenticate.setObserver(new OperationObserver(true) {
            private Subscription connected;

            @Override
            protected void onSuccess(final OperationBase operation) {
                Session.getInstance().put(Session.Entity.Type.APP, new Session.Entity(authenticate.appKey, authenticate.game));
                Session.getInstance().put(Session.Entity.Type.USER, new Session.Entity(authenticate.user.getGuid(), authenticate.user));
                GSWAMPClient.getInstance().connect(authenticate.wampUrl, authenticate.user.getGuid());
                connected = GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
                    @Override
                    public void call(GSWAMPClient.ConnectionState connectionState) {
                        if (connectionState == GSWAMPClient.ConnectionState.CONNECTED && !connected.isUnsubscribed()) {
                            connected.unsubscribe();
                            observer.callOnSuccess(operation);
                        }
                    }
                });
            }

            @Override
            protected void onFailure(OperationBase operation) {
                observer.callOnFailure(operation);
            }
        });
        OperationHandler.getInstance().execute(authenticate);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public OnActionPerformListener getOnActionPerformListener() {
        return onActionPerformListener;
    }

    public void setOnActionPerformListener(OnActionPerformListener onActionPerformListener) {
        this.onActionPerformListener = onActionPerformListener;
    }

    public void setOnUserAvatarClickHandler(OnUserAvatarClickHandler onUserAvatarClickHandler) {
        this.onUserAvatarClickHandler = onUserAvatarClickHandler;
    }

    public void setOnInviteButtonClickListener(OnInviteButtonClickListener onInviteButtonClickListener) {
        this.onInviteButtonClickListener = onInviteButtonClickListener;
    }

    public void onUserAvatarClickIntent(InternalUser user) {
        if (onUserAvatarClickHandler != null) {
            onUserAvatarClickHandler.onUserAvatarClick(user);
        }
    }

    public void onInviteButtonClickListenerIntent(PluginUtils.Source source) {
        if (onInviteButtonClickListener != null) {
            onInviteButtonClickListener.onInviteButtonClick(source);
        }
    }
}
