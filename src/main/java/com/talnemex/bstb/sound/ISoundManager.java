/*
 * Audio output contract: read the active mode, list mode titles and values, set a mode or restore
 * the default.
 */
package com.talnemex.bstb.sound;

import java.util.ArrayList;

public interface ISoundManager {
	public String getAudiomodeActive();
    public ArrayList<String> getAudiomodeTitleList();
    public ArrayList<String> getAudiomodeValueList();
    public void setAudiomodeParameters(String keys);
    public void setDefaultAudiomode();
}
