/*
 * Static factories that build, but do not throw, Throwable objects whose concrete class names an
 * event, such as a DRM failure, a dead player, a codec success or a decoder error code. Messages
 * are assembled from the numeric codes. success, failure and the CodecSuccess and CodecError
 * constructors consult MediaPlayerNativeCommon's static player-type checks, so their output
 * depends on the interface installed there. Nested classes only pass a message or a code to their
 * superclass, and the private ones can be obtained only through these factories.
 */
package com.velsarix;

public class MediaPlayerNativeException {

    public static Throwable switchToAndroidPlayer() {
        return new SwitchToAndroidPlayer();
    }

    /**
     * Shorthand for drm(type, false), so the result is always a DrmError.
     */
    public static Throwable drm(final int type) {
        return drm(type, false);
    }

    /**
     * Splits type into its upper and lower 16 bits, so 0x00020005 gives " (2.5)". The shift keeps
     * the sign, so -1 gives " (-1.65535)". widevine picks WidevineDrmError over DrmError, and the
     * message is the same either way.
     */
    public static Throwable drm(final int type, final boolean widevine) {
        final String name = " (" + (type >> 16) + "." + (type & 0xffff) + ")";
        if (widevine) {
            return new WidevineDrmError(name);
        } else {
            return new DrmError(name);
        }
    }

    /**
     * Applies the same split to error and prefixes the raw type, so type 2 with error 0x00010003
     * gives "type=2 (1.3)".
     */
    public static Throwable drm(final int type, final int error, final boolean widevine) {
        final String name = "type=" + type + " (" + (error >> 16) + "." + (error & 0xffff) + ")";
        if (widevine) {
            return new WidevineDrmError(name);
        } else {
            return new DrmError(name);
        }
    }

    /**
     * is_server takes precedence over is_vlc, so (true, true) still yields MediaServerDied.
     * Otherwise is_vlc chooses between VLCDied and OMXDied.
     */
    public static Throwable playerDied(boolean is_vlc, boolean is_server) {
        if (is_server) {
            return new MediaServerDied();
        }
        return is_vlc ? new VLCDied() : new OMXDied();
    }

    public static Throwable report() {
        return new MediaPlayerNativeException.Report();
    }

    public static Throwable qos() {
        return new MediaPlayerNativeException.QOS();
    }

    /**
     * OMX is tested first, then VLC. Other types, such as system or android, fall through to plain
     * CodecSuccess, whose message comes from the same checks.
     */
    public static Throwable success() {
        if (MediaPlayerNativeCommon.isOMX()) {
            return new CodecSuccessOMX();
        } else if (MediaPlayerNativeCommon.isVLC()) {
            return new CodecSuccessVLC();
        }
        return new CodecSuccess();
    }

    public static Throwable successAudio() {
        return new CodecSuccessAudio();
    }

    public static Throwable successSecureDecoder() {
        return new CodecSuccessDRM();
    }

    public static Throwable failure(final int code, final boolean audio) {

        // Codes at or below -1000 count as audio errors: the audio decoder's error code offset by
        // -1000, so -1004 is an audio config error.
        if (code <= MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET) {
            /*
             *AUDIO ERROR CODE
             */
            if (audio) {
                // With audio set, an audio-range code is wrapped unchanged, so CodecAudioErrorVLC
                // keeps a code such as -1003 in its message.
                return new MediaPlayerNativeException.CodecAudioErrorVLC(code);
            }

            // Removes the offset: -1003 - (-1000) = -3 gives the timeout error. -1000 gives 0 and
            // -2003 gives -1003, and both fall to the general error.
            switch (code - MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET) {

                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR:
                    return new MediaPlayerNativeException.CodecAudioConfigError();

                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT:
                    return new MediaPlayerNativeException.CodecAudioTimeoutError();

                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION:
                    return new MediaPlayerNativeException.CodecAudioException();

                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL:
                default:
                    return new MediaPlayerNativeException.CodecAudioGeneralError();
            }
        } else {
            /*
             *VIDEO ERROR CODE
             */

            if (audio) {

                // Here the audio flag selects per-player wrapping of the raw code. -6 is checked
                // first, so it becomes CodecQueueError whatever the player type. Types that are
                // neither OMX nor VLC (0 or 5) fall through to the switch below.
                if (code == MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_QUEUE_ERROR) {
                    return new MediaPlayerNativeException.CodecQueueError();
                }

                if (MediaPlayerNativeCommon.isOMX()) {
                    return new MediaPlayerNativeException.CodecErrorOMX(code);
                } else if (MediaPlayerNativeCommon.isVLC()) {
                    return new MediaPlayerNativeException.CodecErrorVLC(code);
                }
            }

            // Without the flag, -6 and any positive or unlisted code end up as CodecGeneralError,
            // which carries -1 rather than the code that was received.
            switch (code) {

                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR:
                    return new MediaPlayerNativeException.CodecConfigError();

                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT:
                    return new MediaPlayerNativeException.CodecTimeoutError();

                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION:
                    return new MediaPlayerNativeException.CodecException();

                case MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL:
                default:
                    return new MediaPlayerNativeException.CodecGeneralError();
            }
        }
    }

    /**
     * Code 503, for example, yields an HttpError with the message "http code = 503". The code is
     * not checked against any range.
     */
    public static Throwable httpError(final int code) {
        final String error = "http code = " + code;
        return new HttpError(error);
    }

    public static Throwable speedtest() {
        return new SpeedTest();
    }

    private static class SwitchToAndroidPlayer extends Exception {
    }

    private static class WidevineDrmError extends Exception {
        public WidevineDrmError(String message) {
            super(message);
        }
    }

    private static class DrmError extends Exception {
        public DrmError(String message) {
            super(message);
        }
    }

    private static class MediaServerDied extends Exception {
    }

    private static class VLCDied extends Exception {
    }

    private static class OMXDied extends Exception {
    }

    /**
     * Public, with no factory in this class, so it is built with new. Its no-argument constructor
     * leaves the message null.
     */
    public static class SwitchToJavasLoaderNew extends Exception {
    }

    private static class Report extends Exception {
    }

    private static class QOS extends Exception {
    }

    /**
     * These subclasses add nothing. Their message comes from CodecSuccess and reflects the current
     * player type rather than the subclass, so successAudio under the default type 3 gives "[VLC]
     * codec success".
     */
    private static class CodecSuccessVLC extends CodecSuccess {
    }

    private static class CodecSuccessOMX extends CodecSuccess {
    }

    /**
     * Extends Exception directly rather than CodecSuccess, so a check for CodecSuccess does not
     * match it, and its message is null.
     */
    private static class CodecSuccessDRM extends Exception {
    }

    private static class CodecSuccessAudio extends CodecSuccess {
    }

    public static class CodecSuccess extends Exception {

        /**
         * The message is chosen when the object is built: VLC types give "[VLC]", OMX gives
         * "[OMX]", and system or android give "[Unknown]".
         */
        public CodecSuccess() {

            super(MediaPlayerNativeCommon.isVLC() ? "[VLC] codec success" : (
                    MediaPlayerNativeCommon.isOMX() ? "[OMX] codec success" : "[Unknown] codec success"
            ));

        }

    }

    private static class SpeedTest extends Exception {
    }

    public static class InternalPlayersLog extends Exception {
    }

    private static class HttpError extends Exception {
        public HttpError(String message) {
            super(message);
        }
    }

    public static class ChunkParsingFail extends Exception {
    }

    public static class AnomalousDecoderOutput extends Exception {
    }

    public static class RenderingWithDrop extends Exception {
    }

    public static class CodecError extends Exception {

        /**
         * The prefix follows the same player checks but falls back to a single space. With type 0
         * the message reads "  codec error: -4" with two spaces, and with the default type 3 it
         * reads "[VLC] codec error: -4".
         */
        public CodecError(final int code) {

            super(
                    (MediaPlayerNativeCommon.isVLC() ? "[VLC]" : (MediaPlayerNativeCommon.isOMX() ? "[OMX]" : " ")) + " codec error: " + code);

        }

    }

    public static class CodecErrorVLC extends CodecError {

        public CodecErrorVLC(final int code) {
            super(code);
        }

    }

    public static class CodecErrorOMX extends CodecError {

        public CodecErrorOMX(final int code) {
            super(code);
        }

    }

    /**
     * Receives the full offset code from failure(), such as -1004, unlike the Codec*Audio* classes
     * below, which store the bare decoder code.
     */
    public static class CodecAudioErrorVLC extends CodecError {

        public CodecAudioErrorVLC(final int code) {
            super(code);
        }

    }

    /**
     * Each fixed-code subclass passes one decoder constant, so its message never shows the code
     * that failure() received.
     */
    public static class CodecGeneralError extends CodecError {

        public CodecGeneralError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL);
        }

    }

    public static class CodecException extends CodecError {

        public CodecException() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION);
        }

    }

    public static class CodecQueueError extends CodecError {

        public CodecQueueError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_QUEUE_ERROR);
        }

    }

    public static class CodecTimeoutError extends CodecError {

        public CodecTimeoutError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT);
        }

    }

    public static class CodecConfigError extends CodecError {

        public CodecConfigError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR);
        }

    }

    /**
     * The audio variants carry the same bare codes as their video counterparts (-1, -2, -3, -4),
     * so only the class, not the message, tells audio apart from video.
     */
    public static class CodecAudioGeneralError extends CodecError {

        public CodecAudioGeneralError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_GENERAL);
        }

    }

    public static class CodecAudioException extends CodecError {

        public CodecAudioException() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION);
        }

    }

    public static class CodecAudioTimeoutError extends CodecError {

        public CodecAudioTimeoutError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT);
        }

    }

    public static class CodecAudioConfigError extends CodecError {

        public CodecAudioConfigError() {
            super(MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR);
        }

    }
}
