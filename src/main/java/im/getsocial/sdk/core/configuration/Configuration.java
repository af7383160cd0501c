/*
 * Parses settings.json once into a lazily created singleton and answers typed lookups by key:
 * colours, sizes scaled by the system display density, text styles, inset rectangles and images.
 * Missing resources, unknown keys and undecodable images throw instead of falling back to a
 * default; decoded images are cached per key.
 */
package im.getsocial.sdk.core.configuration;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The look of the SDK views, read from settings.json beside this class. Sizes are in density
 * independent units and come back in pixels; images are PNG files named in the settings, drawn
 * at medium density and decoded once.
 */
public class Configuration {
    private static Configuration instance;

    private final JsonObject settings;
    private final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration();
        }
        return instance;
    }

    private Configuration() {
        // Resolved relative to this class's package since the name has no leading slash; if
        // reading fails, instance stays null and every getInstance call tries and throws again.
        try (InputStream in = open("settings.json")) {
            settings = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read settings.json", e);
        }
    }

    private static InputStream open(String name) {
        InputStream in = Configuration.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("Missing configuration resource " + name);
        }
        return in;
    }

    private JsonElement get(String key) {
        JsonElement element = settings.get(key);
        if (element == null) {
            throw new IllegalArgumentException("Unknown configuration key " + key);
        }
        return element;
    }

    public int getColor(String key) {
        return Color.parseColor(get(key).getAsString());
    }

    public int getDimension(String key) {
        // The stored number is in density independent units; e.g. 10 at density 1.5 gives 15, and
        // 7 gives round(10.5) = 11.
        return scaleHardcodedValue(get(key).getAsInt());
    }

    public TextStyle getTextStyle(String key) {
        JsonObject style = get(key).getAsJsonObject();
        // bold is optional and defaults to false; color and size must be present.
        boolean bold = style.has("bold") && style.get("bold").getAsBoolean();
        return new TextStyle(Color.parseColor(style.get("color").getAsString()), scaleHardcodedValue(style.get("size").getAsInt()), bold);
    }

    /**
     * @return the insets [left, top, right, bottom] of the key, in pixels
     */
    public Rect getInsets(String key) {
        JsonArray insets = get(key).getAsJsonArray();
        // Rect takes left, top, right, bottom, matching the array order; e.g. [4, 8, 4, 8] at
        // density 3 gives 12, 24, 12, 24.
        return new Rect(scaleHardcodedValue(insets.get(0).getAsInt()), scaleHardcodedValue(insets.get(1).getAsInt()),
                scaleHardcodedValue(insets.get(2).getAsInt()), scaleHardcodedValue(insets.get(3).getAsInt()));
    }

    public synchronized Bitmap getBitmap(String key) {
        // Synchronized so two threads asking for the same key decode it only once.
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            String name = get(key).getAsString();
            try (InputStream in = open(name)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + name, e);
            }
            if (bitmap == null) {
                throw new IllegalStateException("Could not decode " + name);
            }
            // Marks the pixels as drawn for 160 dpi, so a BitmapDrawable scales them up to the
            // screen density.
            bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    public Drawable getDrawable(String key) {
        // A new drawable each time, sharing the cached bitmap; the system resources give it the
        // display density to scale to.
        return new BitmapDrawable(Resources.getSystem(), getBitmap(key));
    }

    public int scaleHardcodedValue(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }
}
