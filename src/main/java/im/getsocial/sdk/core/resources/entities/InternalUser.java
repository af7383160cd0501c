/*
 * Extends the basic entity with presence, chat version and a follow count. fromJson requires guid,
 * display_name, chat_version and following_count, treats avatar as optional and passes null
 * presence, so only the public constructor can set presence. Users built by that constructor keep
 * chat version 0 and no relationships summary.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.GsonHelper;

public class InternalUser extends CoreEntity {

    /**
     * Users whose game has an older chat than this cannot be chatted with.
     */
    public static final int MINIMUM_CHAT_VERSION = 2;

    public enum PresenceType {
        OFFLINE, ONLINE;

        public static PresenceType fromInt(int presence) {
            // Any value but 1, such as 0 or 2, maps to OFFLINE.
            return presence == 1 ? ONLINE : OFFLINE;
        }
    }

    public static class Presence {

        public static String getPresenceText(PresenceType presence) {
            // A null presence, as fromJson leaves it, reads as "Offline".
            return presence == PresenceType.ONLINE ? "Online" : "Offline";
        }
    }

    public static class RelationshipsSummary {
        private int numberOfFollowed;

        public int getNumberOfFollowed() {
            return numberOfFollowed;
        }
    }

    private PresenceType presence;
    private int chatVersion;
    private RelationshipsSummary relationshipsSummary;

    public InternalUser(String guid, String displayName, String avatarUrl, PresenceType presence) {
        super(guid, displayName, avatarUrl);
        this.presence = presence;
    }

    public static InternalUser fromJson(JsonObject json) {
        InternalUser user = new InternalUser(json.get("guid").getAsString(), json.get("display_name").getAsString(),
                GsonHelper.asString(json.get("avatar"), null), null);
        user.chatVersion = json.get("chat_version").getAsInt();
        user.relationshipsSummary = new RelationshipsSummary();
        user.relationshipsSummary.numberOfFollowed = json.get("following_count").getAsInt();
        return user;
    }

    public PresenceType getPresence() {
        return presence;
    }

    public boolean hasRequiredMinimumChatVersion() {
        // For example, version 1 gives false and version 2 gives true; constructor-made users have
        // 0 and give false.
        return chatVersion >= MINIMUM_CHAT_VERSION;
    }

    public RelationshipsSummary getRelationshipsSummary() {
        // Null unless the user came from fromJson.
        return relationshipsSummary;
    }
}
