/*
 * Controls the audio output device through Android AudioManager parameter strings under the key
 * audio_devices_out_active. On construction it fills two index-parallel lists with three default
 * modes and appends the currently active device if it is not among them. The getters return those
 * same list objects, not copies.
 */
package com.talnemex.bstb.sound;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class SoundAudioManager implements ISoundManager {
    private static final String TAG = "SoundAudioManager";
    private static boolean DEBUG;

	private static final String AUDIO_OUT_DEVICE = "audio_devices_out_active";
	private static final String DEFAULT_AUDIO_MODE = "AUDIO_HDMI";
	private static final String[] DEFAULT_VALUES = new String[]{"AUDIO_CODEC", "AUDIO_HDMI", "AUDIO_SPDIF"};
	private static final String[] DEFAULT_TITLES = new String[]{"CODEC", "HDMI", "S/P DIF"};

	private AudioManager mAudioManager;
	private Context mContext;
	private ArrayList<String> mTitleList = new ArrayList<String>();
	private ArrayList<String> mValueList = new ArrayList<String>();
	
	public SoundAudioManager(Context context) {
		Log.i(TAG,": Constructor");
		mContext = context;
		try {
			// If this lookup fails, mAudioManager stays null. getAudiomodeActive and
			// setAudiomodeParameters then catch the resulting exception, so the active mode reads
			// as an empty string, which filterModes appends to both lists.
			mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			Log.i(TAG,":Constructor: AudioManager: current mode: " + mAudioManager.getMode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		initValues();
	}   

	private void filterModes() {
		String mode = getAudiomodeActive();
		// The raw device string doubles as its title: an active value X not in the defaults adds X
		// at the same index in both lists, which keeps them aligned.
		if (!mValueList.contains(mode)) {
			mValueList.add(mode);
			mTitleList.add(mode);
		}
	}

	private void initValues() {
        Log.i(TAG,": initValues");
		mTitleList = new ArrayList<String>(Arrays.asList(DEFAULT_TITLES));
		mValueList = new ArrayList<String>(Arrays.asList(DEFAULT_VALUES));
		
		filterModes();
	}
	
	//ISoundManager
    public String getAudiomodeActive() {
        String activeoutdev = "";
		try {
			String result = mAudioManager.getParameters(AUDIO_OUT_DEVICE);
	        // Splits on commas with any surrounding whitespace and takes the first entry, so
	        // "AUDIO_HDMI , AUDIO_SPDIF" gives AUDIO_HDMI. An empty result string gives "", and a
	        // string of only commas yields no entries, which leaves the empty default.
	        ArrayList<String> modes = new ArrayList<String>(Arrays.asList(result.split("\\s*,\\s*")));
	        if (!modes.isEmpty()) {
	        	activeoutdev = modes.get(0);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}

        return activeoutdev;
    }

    
    public ArrayList<String> getAudiomodeTitleList() {
        Log.i(TAG,": getAudiomodeTitleList mTitleList=" + mTitleList);

        return mTitleList;
    }

    public ArrayList<String> getAudiomodeValueList() {
        Log.i(TAG,": getAudiomodeValueList mValueList=" + mValueList);

        return mValueList;
    }

    public void setAudiomodeParameters(String mode) {
    	// For the default mode this builds audio_devices_out_active=AUDIO_HDMI.
    	String keys = AUDIO_OUT_DEVICE + "=" + mode;
        Log.i(TAG,": setAudiomodeParameters: keys = " + keys);

        try {
        	mAudioManager.setParameters(keys);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void setDefaultAudiomode() {
    	setAudiomodeParameters(DEFAULT_AUDIO_MODE);
    }
}
