package ru.valvonex.sdk.player;

/**
 * Stand-in for the outside ivi video SDK's video size value (see IviPlayer).
 */
public class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VideoSize && ((VideoSize) other).width == width
                && ((VideoSize) other).height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }
}
