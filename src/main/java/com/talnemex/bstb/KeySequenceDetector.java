/*
 * Calls a listener when the most recent key codes match a registered sequence. Each Sequence keeps
 * a sliding window as long as its own codes, and handle feeds the key code of every event it
 * receives to all sequences.
 */
package com.talnemex.bstb;

import android.view.KeyEvent;

import java.util.LinkedList;
import java.util.List;

public class KeySequenceDetector {
	private List<Sequence> mSequences;
	
	public KeySequenceDetector() {
		mSequences = new LinkedList<Sequence>();
	}
	
	public void addKeycodeSequence(int[] keyCodes, Listener listener) {
		mSequences.add(new Sequence(keyCodes.clone(), listener));
	}
	
	public void handle(KeyEvent event) {
		int code = event.getKeyCode();
		
		for (Sequence s: mSequences) {
			s.match(code);
		}
	}
	
	private class Sequence {
		private List<Integer> mLastCodes;
		private int[] mCodes;
		private  Listener mListener;
		
		public Sequence(int codes[], Listener listener) {
			mLastCodes = new LinkedList<Integer>();
			mCodes = codes.clone();
			mListener = listener;
		}

		/**
		 * For codes {A, B}, the input A, B fires, and so does A, A, B, since the window ends
		 * holding A, B. An empty codes array makes remove(0) fail on the empty list.
		 */
		public void match(int code) {
			
			int totalCodes = mLastCodes.size();
			int codeIdx = 0;
		
			if (totalCodes == mCodes.length) {
				// remove first code
				mLastCodes.remove(0);
			}
			
			mLastCodes.add(code);
			
			if (mLastCodes.size() < mCodes.length) {
				return;
			}
			
			for (int i: mLastCodes) {
				if (i != mCodes[codeIdx]) {
					return;
				}
				
				codeIdx++;
			}
			
			mListener.onKeyCombination();
		}
		
	}
	
	public abstract static class Listener {
		public abstract void onKeyCombination();
	}
}
