/*
 * Audio output control backed by an a_2 instance built from the context. The active mode is read
 * as an int and mapped to PCM, HDMI or SPDIF, and a mode is set by passing its name string to that
 * instance. The title and value lists hold the same three names in the same order, so an entry
 * from either list can be passed straight to setAudiomodeParameters.
 */
package com.talnemex.bstb.sound;

import android.content.Context;
import android.util.Log;

import c.c.a.a_2;

import java.util.ArrayList;

public class SoundOutputManager implements ISoundManager {
    private static final String TAG = "SoundOutputManager";
    private static boolean DEBUG;

	private static final String DEFAULT_AUDIO_MODE = "HDMI";

	private a_2 mOutputModeManager;
	private Context mContext;
	private ArrayList<String> mTitleList = new ArrayList<String>();
	private ArrayList<String> mValueList = new ArrayList<String>();
	
	public SoundOutputManager(Context context) {
		Log.i(TAG,": Constructor");
		mContext = context;
		mOutputModeManager = new a_2(mContext);
		initValues();
	}   

	private int getDigitalVoiceMode() {
		// If the call throws, the result stays 2, which getDigitalSoundMode maps to HDMI.
		int result = 2;
		try {
			result = mOutputModeManager.c();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
    private String getDigitalSoundMode() {
        // low 4 bits hold the output mode: 1 = PCM, 2 = HDMI bitstream, 4 = SPDIF
        int realMode = getDigitalVoiceMode() & 0xf;
        String val = "PCM";
        // Only 1, 2 and 4 are mapped. After masking, 0x12 gives 2 and HDMI, while 3 or 0 keep the
        // PCM default.
        switch (realMode) {
            case 1:
                val = "PCM";
                break;
            case 2:
                val = "HDMI";
                break;
            case 4:
                val = "SPDIF";
                break;
        }
        Log.i(TAG,": getDigitalSoundMode: mode=" + val);
        return val;
    }
    
    private void initValues() {
        Log.i(TAG,": initValues");
		mValueList.add("PCM");
		mTitleList.add("PCM");
		
		mValueList.add("HDMI");
		mTitleList.add("HDMI");
		
		mValueList.add("SPDIF");
		mTitleList.add("SPDIF");
	}
	
    private void setDigitalSoundMode(int mode) {
        String value = "PCM";

        // Turns a numeric mode into the name passed to mOutputModeManager; any number other than 2
        // or 4 ends up as PCM.
        switch (mode) {
	        case 1:
	            value = "PCM";
	            break;
	
	        case 2:
	            value = "HDMI";
	            break;
	
	        case 4:
	            value = "SPDIF";
	            break;
        }
        Log.i(TAG,": setDigitalSoundMode mode=" + mode);
        Log.i(TAG,": setDigitalSoundMode value=" + value);
        
        try {
        	mOutputModeManager.b(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    //ISoundManager
    public String getAudiomodeActive() {
    	return getDigitalSoundMode();
    }

    
    public ArrayList<String> getAudiomodeTitleList() {
        return mTitleList;
    }

    public ArrayList<String> getAudiomodeValueList() {
        return mValueList;
    }

    /**
     * The string goes to mOutputModeManager unchanged, with no check against the value list.
     */
    public void setAudiomodeParameters(String mode) {
        Log.i(TAG,": setAudiomodeParameters mode=" + mode);
        try {
        	mOutputModeManager.b(mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void setDefaultAudiomode() {
    	setAudiomodeParameters(DEFAULT_AUDIO_MODE);
    }

}
