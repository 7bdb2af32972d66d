/*
 * Immutable player error built from a category, a numeric code and a message, with shared prebuilt
 * instances for common failures. Every prebuilt instance uses code 0, so they differ only in type
 * and message.
 */
package ru.valvonex.sdk.player;

public final class IviPlayerError {

    public enum ErrorType {
        NONE, UNKNOWN, COMMON, MAPI, JSON_RPC, CONTENT, PLAYER
    }

    public final ErrorType type;
    public final int code;
    public final String message;

    /**
     * The one-argument constructor gives this instance code 0 and the message "UNKNOWN", taken
     * from the constant's name.
     */
    public static final IviPlayerError unknownError = new IviPlayerError(ErrorType.UNKNOWN);
    public static final IviPlayerError contextFailedError = new IviPlayerError(ErrorType.PLAYER, 0, "Failed to obtain context");
    public static final IviPlayerError invalidLocationError = new IviPlayerError(ErrorType.COMMON, 0, "Invalid location!");

    static {
        new IviPlayerError(ErrorType.CONTENT, 0, "Trailers for content is unavailable!");
    }

    /**
     * All four cast and content errors below share type CONTENT, so only the message tells them
     * apart.
     */
    public static final IviPlayerError castContentUnavailableError = new IviPlayerError(ErrorType.CONTENT, 0, "Content for cast is unavailable!");
    public static final IviPlayerError castCheckFailedError = new IviPlayerError(ErrorType.CONTENT, 0, "Content for cast checking failed!");
    public static final IviPlayerError videoReloadFailedError = new IviPlayerError(ErrorType.CONTENT, 0, "Video reloading failed!");
    public static final IviPlayerError contentNotPurchasedError = new IviPlayerError(ErrorType.CONTENT, 0, "Content must be purchased!");

    /**
     * Delegates to the full constructor so every field is set in one place.
     */
    public IviPlayerError(ErrorType type) {
        this(type, 0, type.name());
    }

    public IviPlayerError(ErrorType type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }
}
