package ru.valvonex.sdk.player;

/**
 * Stand-in for the outside ivi video SDK's video quality of a localization (see IviPlayer).
 */
public class Quality {
    public final String name;
    public final int width;
    public final int height;

    public Quality(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }
}
