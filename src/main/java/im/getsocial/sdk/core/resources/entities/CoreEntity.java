/*
 * Holds an entity's guid, display name and avatar URL; the constructor sets them and the getters
 * only read them.
 */
package im.getsocial.sdk.core.resources.entities;

public class CoreEntity {
    private String guid;
    private String displayName;
    private String avatarUrl;

    public CoreEntity(String guid, String displayName, String avatarUrl) {
        this.guid = guid;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
    }

    public String getGuid() {
        return guid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
