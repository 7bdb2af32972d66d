package ru.valvonex.sdk.player;

import java.util.List;

/**
 * Stand-in for the outside ivi video SDK's audio localization of a content (see IviPlayer).
 */
public class Localization {
    public final String name;
    public final String langCode;
    public final Subtitles forcedSubtitles;
    public final List<Quality> qualities;

    public Localization(String name, String langCode, Subtitles forcedSubtitles, List<Quality> qualities) {
        this.name = name;
        this.langCode = langCode;
        this.forcedSubtitles = forcedSubtitles;
        this.qualities = qualities;
    }
}
