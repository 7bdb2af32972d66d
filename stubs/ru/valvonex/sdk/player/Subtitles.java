package ru.valvonex.sdk.player;

/**
 * Stand-in for the outside ivi video SDK's subtitle language (see IviPlayer); DEFAULT is "no
 * subtitles".
 */
public class Subtitles {
    public static final Subtitles DEFAULT = new Subtitles(null, "und");

    public final String name;
    public final String langCode;

    public Subtitles(String name, String langCode) {
        this.name = name;
        this.langCode = langCode;
    }
}
