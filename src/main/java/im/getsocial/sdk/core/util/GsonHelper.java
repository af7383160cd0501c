package im.getsocial.sdk.core.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class GsonHelper {

    /**
     * A missing member and an explicit JSON null count alike.
     */
    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    /**
     * A null value writes nothing, so the key is absent when read back.
     */
    public static void putOptProperty(JsonObject jsonObject, String key, String value) {
        if (value != null) {
            jsonObject.addProperty(key, value);
        }
    }

    /**
     * Other values go through getAsString, which throws for objects and arrays.
     */
    public static String asString(JsonElement element, String fallback) {
        return isNull(element) ? fallback : element.getAsString();
    }
}
