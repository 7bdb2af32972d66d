/*
 * Process-wide front for audio output mode control: it obtains an ISoundManager from
 * SoundManagerFactory once and forwards every query and setting to it. Each forwarding method
 * catches any Exception, prints its trace and falls back to an empty string, an empty list or
 * doing nothing.
 */
package com.talnemex.bstb.sound;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class AudioManagerHelper {
    private static final String TAG = "AudioManagerHelper";
	private ISoundManager mSoundManager;
    private static AudioManagerHelper sInstance = null;
	private Context mContext;
    private static boolean DEBUG;

	/**
	 * If the factory throws, mSoundManager stays null. Later calls then hit a NullPointerException
	 * inside their try blocks and return the fallback values.
	 */
	public AudioManagerHelper(Context context, boolean hasActiveVideo) {
		Log.i(TAG,": Constructor");
		try {
			mContext = context;
			mSoundManager = SoundManagerFactory.createSoundManager(mContext, hasActiveVideo);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized lazy singleton: only the first call's context and hasActiveVideo are used.
	 * Later calls return the same helper and ignore their arguments.
	 */
	public synchronized static AudioManagerHelper instance(Context context, boolean hasActiveVideo) {
        Log.i(TAG,"AudioManagerHelper:instance");
        if(null == sInstance) {
        	sInstance = new AudioManagerHelper(context, hasActiveVideo);
        }
        
        return sInstance;
    }

	public String getAudiomodeActive() {
		try {
			return mSoundManager.getAudiomodeActive();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return "";
	}
    
    public ArrayList<String> getAudiomodeTitleList() {
		try {
			return mSoundManager.getAudiomodeTitleList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Fallback is an empty list.
		return new ArrayList<String>();
	}

    public ArrayList<String> getAudiomodeValueList() {
    	try {
    		return mSoundManager.getAudiomodeValueList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new ArrayList<String>();
	}
    
    public void setAudiomodeParameters(String mode) {
    	try {
    		mSoundManager.setAudiomodeParameters(mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    public void setDefaultAudiomode() {
    	try {
    		mSoundManager.setDefaultAudiomode();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
