/*
 * Buffers key and mouse input in a thread-safe queue and hands it to native code later. The
 * onKeyDown, onKeyUp and onMouse methods only enqueue an event and return at once. dispatchEvents
 * drains the queue on its calling thread and calls the matching Sync method, which forwards the
 * event to BSTBNative. Until setInitialized(true) is called, the Sync methods discard events
 * rather than keep them, so anything dispatched before then is lost.
 */
package com.talnemex.bstb;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

public class InputWrapper {
	public final static int KEY_DOWN = 0;
	public final static int KEY_UP = 1;
	public final static int MOUSE_UP = 2;
	public final static int MOUSE_DOWN = 3;
	public final static int MOUSE_MOVE = 4;
	private static InputWrapper mInstance = null;
	private static String TAG = "InputWrapper";
	public boolean mInitialized = false;
	/**
	 * Key character map of the last device seen. It is reloaded only when a key arrives from a
	 * different device id, so typing on one keyboard loads it once.
	 */
	private KeyCharacterMap cachedKCM = null;
	private int cachedDeviceId = -1;
	private ConcurrentLinkedQueue<InputEvent> mQueue = new ConcurrentLinkedQueue<InputEvent>();
	
	/**
	 * A queued input event. keyCode and event are set only for the key types, and x and y only for
	 * the mouse types.
	 */
	class InputEvent {
		int type;
		int keyCode;
		KeyEvent event;
		int x;
		int y;
	}

	public static synchronized InputWrapper getInstance() {
		if (mInstance == null) {
			mInstance = new InputWrapper();
		}
		return mInstance;
	}
	
	private InputWrapper() {}

	public void dispatchEvents() {
		InputEvent e;
		// Events are handled in arrival order until poll returns null. Events offered while the
		// loop runs may be handled in the same pass.
		while ((e = mQueue.poll()) != null) {
			switch (e.type) {
				case KEY_DOWN:
					onKeyDownSync(e.keyCode, e.event);
					break;
				case KEY_UP:
					onKeyUpSync(e.keyCode, e.event);
					break;
				case MOUSE_DOWN:
					onMouseDownSync(e.x, e.y);
					break;
				case MOUSE_UP:
					onMouseUpSync(e.x, e.y);
					break;
				case MOUSE_MOVE:
					onMouseMoveSync(e.x, e.y);
					break;
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		InputEvent e = new InputEvent();
		e.type = KEY_DOWN;
		e.keyCode = keyCode;
		e.event = event;
		mQueue.offer(e);
		return true;				
	}
	
	public boolean onKeyDownSync(int keyCode, KeyEvent event) {
		if (!mInitialized) {
			return true;
		}

		if (keyCode != KeyEvent.KEYCODE_CAPS_LOCK)  {
			BSTBNative.keyDown(keyCode, event.getModifiers());

			int deviceId = event.getDeviceId();

			if (cachedKCM == null || cachedDeviceId != deviceId) {
				cachedDeviceId = deviceId;
				cachedKCM = KeyCharacterMap.load(deviceId);
			}

			// get returns the character the key produces under the current meta state, or 0 when
			// it produces none. That value is passed on even when it is 0.
			int ascii = cachedKCM.get(keyCode, event.getMetaState());
			BSTBNative.onCharacter(ascii);
		}
		else {
			// caps lock is passed to native code as one of two key codes, depending on its state
			int fKey = event.isCapsLockOn() ? 316 : 315;

			BSTBNative.keyDown(fKey, event.getModifiers());
		}

		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		InputEvent e = new InputEvent();
		e.type = KEY_UP;
		e.keyCode = keyCode;
		e.event = event;
		mQueue.offer(e);
		return true;
	}

	public boolean onKeyUpSync(int keyCode, KeyEvent event) {
		if (!mInitialized) {
			return true;
		}

		BSTBNative.keyUp(keyCode, event.getModifiers());

		return true;
	}

	public void onMouseDown(int x, int y) {
		InputEvent e = new InputEvent();
		e.type = MOUSE_DOWN;
		e.x = x;
		e.y = y;
		mQueue.offer(e);
	}

	public void onMouseDownSync(int x, int y) {
		if (!mInitialized) {
			return;
		}

		BSTBNative.onMouseDown(x, y);
	}

	public void onMouseMove(int x, int y) {
		InputEvent e = new InputEvent();
		e.type = MOUSE_MOVE;
		e.x = x;
		e.y = y;
		mQueue.offer(e);

	}

	public void onMouseMoveSync(int x, int y) {
		if (!mInitialized) {
			return;
		}

		BSTBNative.onMouseMove(x, y);
	}

	public void onMouseUp(int x, int y) {
		InputEvent e = new InputEvent();
		e.type = MOUSE_UP;
		e.x = x;
		e.y = y;
		mQueue.offer(e);
	}

	public void onMouseUpSync(int x, int y) {
		if (!mInitialized) {
			return;
		}

		BSTBNative.onMouseUp(x, y);

	}

	public void setInitialized(boolean isInitialized) {
		mInitialized = isInitialized;
	}

}
