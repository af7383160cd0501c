package im.getsocial.sdk.core;

import java.util.HashMap;

/**
 * What the sign-in put in: the app and the user, each under its type.
 */
public class Session {

    public static class Entity {

        public enum Type {
            APP, USER
        }

        private final String guid;
        private final Object resource;

        public Entity(String guid, Object resource) {
            this.guid = guid;
            this.resource = resource;
        }

        public String getGuid() {
            return guid;
        }

        @SuppressWarnings("unchecked")
        public <T> T getResource() {
            return (T) resource;
        }
    }

    private static final Session singleton = new Session();
    private final HashMap<Entity.Type, Entity> entities = new HashMap<>();

    public static Session getInstance() {
        return singleton;
    }

    public synchronized void put(Entity.Type type, Entity entity) {
        entities.put(type, entity);
    }

    public synchronized Entity get(Entity.Type type) {
        return entities.get(type);
    }

    public synchronized boolean isAppInSession() {
        return entities.containsKey(Entity.Type.APP);
    }

    public synchronized boolean isUserInSession() {
        return entities.containsKey(Entity.Type.USER);
    }
}
