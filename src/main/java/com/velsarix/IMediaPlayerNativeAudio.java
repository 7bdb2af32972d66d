/*
 * Contract for an audio post-processing hook that takes one OnAudioListener through setListener
 * and exposes hasProcessing plus two calls that return nothing. Info carries three flags and a
 * name that starts as an empty string rather than null.
 */
package com.velsarix;

public interface IMediaPlayerNativeAudio {

    static final String AUDIO_CODEC_DTSE = "dtse";
    static final String AUDIO_CODEC_DTSH = "dtsh";

    static class Info {
        public boolean mEnableProcessing;
        public boolean mHasProcessing;
        public boolean mHasOutput;
        public String mName = "";
    }

    static interface OnAudioListener {
        public void onAudioInfo(Info info);

        public void onAudioProcessingChanged();
    }

    public void setListener(OnAudioListener listener);

    public void changeAudioPostprocess();

    public void getAudioPostprocess();

    public boolean hasProcessing();
}
