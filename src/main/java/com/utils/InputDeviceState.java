/*
 * Tracks the input state of one controller. The constructor records the device's joystick-class
 * motion axes, onKeyDown and onKeyUp store the pressed state of game keys keyed by key code, and
 * callers may assign a controller id. Static helpers scale an axis value against its motion range
 * and check the device model, key configuration and key character maps; xperiaIsKeypadOpen reads
 * the Context supplied through setContext.
 */
package com.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class InputDeviceState {
	/**
	 * Compared with the display label of the DPAD_CENTER key in xperiaIsXOkeysSwapped.
	 */
	private static final char DEFAULT_O_BUTTON_LABEL = '\u25CB';

	private InputDevice mDevice;

	private int[] mAxes;
	private float[] mAxisValues;
	/**
	 * Maps key code to 1 while pressed and 0 after release.
	 */
	private SparseIntArray mKeys;
	private int mControllerId;

	/**
	 * Static and shared by all instances; if setContext was never called, xperiaIsKeypadOpen hits
	 * a NullPointerException, which its catch logs before returning false.
	 */
	private static Context mContext;

	public InputDeviceState(InputDevice device) {
		mDevice = device;

		int numAxes = 0;
		// Motion ranges need SDK 12; below that both arrays stay empty. The first pass sizes the
		// arrays exactly, and the second fills them in the same order.
		if (Build.VERSION.SDK_INT >= 12)
			for (MotionRange range : device.getMotionRanges()) {
				if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
					numAxes += 1;
				}
			}

		mAxes = new int[numAxes];
		mAxisValues = new float[numAxes];
		mKeys = new SparseIntArray();

		if (Build.VERSION.SDK_INT >= 12) {
			int i = 0;
			for (MotionRange range : device.getMotionRanges()) {
				if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
					mAxes[i++] = range.getAxis();
				}
			}
		}
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Values inside the flat deadzone become 0; otherwise the magnitude is divided by the range
	 * min or max, which restores the sign. With flat 0.1, min -1 and max 1: -0.05 gives 0, -0.5
	 * gives 0.5/-1 = -0.5, and 0.8 gives 0.8.
	 */
	public static float ProcessAxis(MotionRange range, float axisvalue) {
		float origvalue = axisvalue;
		axisvalue = Math.abs(axisvalue);
		float deadzone = range.getFlat();
		if (axisvalue <= deadzone) {
			axisvalue = 0;
		} else {
			if (origvalue < 0) {
				axisvalue = axisvalue / range.getMin();
			} else {
				axisvalue = axisvalue / range.getMax();
			}
		}
		return axisvalue;
	}

	public boolean onJoystickMotion(MotionEvent event) {
		// Events from non-joystick sources return false so the caller can handle them another way.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
			return false;
		}

		for (int i = 0; i < mAxes.length; i++) {
			int axis = mAxes[i];
		}

		return true;
	}

	private static boolean isGamePadButton(int keyCode) {
		// Used only below SDK 12; it assumes KEYCODE_BUTTON_1 through KEYCODE_BUTTON_16 are
		// contiguous.
		return (keyCode >= KeyEvent.KEYCODE_BUTTON_1) && (keyCode <= KeyEvent.KEYCODE_BUTTON_16);
	}

	private static boolean isGameKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BUTTON_C:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_Z:
		case KeyEvent.KEYCODE_BUTTON_START:
		case KeyEvent.KEYCODE_BUTTON_SELECT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_L2:
		case KeyEvent.KEYCODE_BUTTON_R2:
			return true;
		default:
			if (Build.VERSION.SDK_INT >= 12)
				return KeyEvent.isGamepadButton(keyCode);
			else
				return isGamePadButton(keyCode);
		}
	}

	public boolean onKeyDown(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Only the first press counts; auto-repeat events return false and leave the state
		// unchanged.
		if (event.getRepeatCount() == 0 && isGameKey(keyCode)) {
			mKeys.put(keyCode, 1);
			return true;
		}
		return false;
	}

	public boolean onKeyUp(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Key-up has no repeat check and always records a release for game keys.
		if (isGameKey(keyCode)) {
			mKeys.put(keyCode, 0);
			return true;
		}
		return false;
	}

	public String getDeviceName() {
		// An empty name, or id -1, stands for no device.
		return mDevice != null ? mDevice.getName() : "";
	}

	public int getDeviceID() {
		return mDevice != null ? mDevice.getId() : -1;
	}

	public void setControllerID(int id) {
		mControllerId = id;
	}

	public int getControllerID() {
		return mControllerId;
	}

	public static boolean xperiaIsKeypadOpen() {
		try {
			String deviceModel=Build.MODEL;
			// Models that do not contain either substring always return false.
			if( (deviceModel.indexOf("R800") >= 0 || deviceModel.indexOf("RZ1i") >= 0) ) {
				if( mContext.getResources().getConfiguration().navigation==Configuration.NAVIGATION_DPAD
						&& mContext.getResources().getConfiguration().navigationHidden==Configuration.NAVIGATIONHIDDEN_NO)
					return true;
				else 
					return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			Log.i("game", "xperiaIsKeypadOpen:" + e);
		}
		return false;
	}

	public static boolean xperiaIsXOkeysSwapped()
	{
		// InputDevice.getDeviceIds needs SDK 9.
		if (Build.VERSION.SDK_INT < 9) return false;
		try {
			int[] ids = InputDevice.getDeviceIds();
			for (int i=0;ids!=null&&i<ids.length;i++) {
				KeyCharacterMap kcm = KeyCharacterMap.load(ids[i]);
				if (kcm == null) continue;
				// Returns true as soon as any device's key map labels DPAD_CENTER with that
				// symbol; exceptions are logged and give false.
				if(DEFAULT_O_BUTTON_LABEL == kcm.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER)) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.i("game", "xperiaIsXOkeysSwapped:" + e);
		}
		return false;
	}
}
