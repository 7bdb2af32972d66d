/*
 * Always builds a SoundAudioManager for the given context; the hasActiveVideo flag is not read.
 */
package com.talnemex.bstb.sound;

import android.content.Context;

public class SoundManagerFactory {
	private SoundManagerFactory() {
	}
	
	public static ISoundManager createSoundManager(Context context, boolean hasActiveVideo) {
		return new SoundAudioManager(context);
	}
}
