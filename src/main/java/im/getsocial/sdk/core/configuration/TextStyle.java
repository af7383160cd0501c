package im.getsocial.sdk.core.configuration;

/**
 * A text colour, size in pixels and weight read from the configuration.
 */
public class TextStyle {
    private final int color;
    private final int textSize;
    private final boolean bold;

    /**
     * Only the configuration package builds styles; the size is kept as given, already in pixels.
     */
    TextStyle(int color, int textSize, boolean bold) {
        this.color = color;
        this.textSize = textSize;
        this.bold = bold;
    }

    public int getColor() {
        return color;
    }

    public int getTextSizeInPixels() {
        return textSize;
    }

    public boolean isBold() {
        return bold;
    }
}
