/*
 * Wraps one Android input device. It records which of the device's motion ranges are joystick axes
 * and tracks up and down state for game keys. Static helpers scale axis values and check keypad
 * state and button labels for particular device models. GameControllerInput builds a new instance
 * for every key or motion event and for every new device id it sees. xperiaIsKeypadOpen needs the
 * static context set by setContext, which all instances share; until it is set, that check can
 * only return false.
 */
package com.talrevex;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.List;

public class InputDeviceState
{
    /**
     * Compared against the display label of KEYCODE_DPAD_CENTER in xperiaIsXOkeysSwapped.
     */
    private static final char DEFAULT_O_BUTTON_LABEL = '\u25CB';    
    
	private InputDevice mDevice;
	/**
	 * Static, so one setContext call serves every instance and all the static checks.
	 */
	private static Context mContext;
	
	/**
	 * Maps a key code to 1 while held and 0 once released; written by onKeyDown and onKeyUp.
	 */
	private SparseIntArray mKeys;
	/**
	 * Axis ids of the joystick-class motion ranges, in device order; mAxisValues has the same
	 * length.
	 */
	private int[] mAxes;
	private float[] mAxisValues;
	
	private int mControllerId;
	
	public String getDeviceName()
	{
		// Returns an empty string rather than null when no device is wrapped, so name matching in
		// GameControllerInput gets a string from here.
		return mDevice != null ? mDevice.getName() : "";
	}
	
	public int getDeviceID()
	{
		return mDevice != null ? mDevice.getId() : -1;
	}
	
	public void setControllerID(int id)
	{
		mControllerId = id;
	}	
		
	public int getControllerID()
	{
		return mControllerId;
	}	

	public InputDeviceState(InputDevice device)
	{
		// initializing axes
		mDevice = device;
		int n = 0;
		
		// Joystick ranges are counted first so both arrays can be allocated at exact size before
		// the second pass fills mAxes. Example: ranges X and Y from a joystick source plus one
		// touch range give n = 2 and mAxes = {X, Y}. Below API 12 both arrays are empty.
		if(Build.VERSION.SDK_INT >= 12) 
        {
            List<InputDevice.MotionRange> motionRanges = device.getMotionRanges();
            Iterator<InputDevice.MotionRange> iterator = motionRanges.iterator();

            while (iterator.hasNext())
			{
                InputDevice.MotionRange motionRange = iterator.next();

                if ((motionRange.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                {
					n++;
				}
			}
		}
		
		mAxes = new int[n];
		mAxisValues = new float[n];
		mKeys = new SparseIntArray();        
        
        if(Build.VERSION.SDK_INT >= 12) 
        {
            List<InputDevice.MotionRange> motionRanges = device.getMotionRanges();
            Iterator<InputDevice.MotionRange> iterator = motionRanges.iterator();
            
            int i = 0;

            while (iterator.hasNext())
            {
                InputDevice.MotionRange motionRange = iterator.next();

                if ((motionRange.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                {
                    mAxes[i++] = motionRange.getAxis();
                }
            }
        }
	}

	public static void setContext (Context pContext)
	{
		mContext = pContext;
	}
	
	//scale the axis value by the range's bounds, values within the flat dead zone become 0
	public static float ProcessAxis(InputDevice.MotionRange axis, float value)
	{
    	float absvalue = Math.abs(value);
    	float deadzone = axis.getFlat();
    	
    	if(absvalue <= deadzone)
    	{
	    	return 0;
	    }
    	
	    // A negative value is divided by getMin, which is normally negative, so the sign returns.
	    // With min -1 and max 1, -0.5 gives 0.5 / -1 = -0.5 and 0.5 gives 0.5. With flat 0.1,
	    // anything from -0.1 to 0.1 returns 0.
	    if(value < 0)
	    {
	    	return absvalue / axis.getMin();
	    }
	    
    	return absvalue / axis.getMax();
	}

	public boolean onJoystickMotion(MotionEvent event)
	{
		// Returns true exactly when the event comes from a joystick-class source.
		boolean status = false;
		
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
		{
		    status = true;
		        
	    	for (int i = 0; i < mAxes.length; i++)
	    	{  	
	    		int index = mAxes[i];
	    	}
        }
		
		return status;
	}

	// generic gamepad buttons BUTTON_1 .. BUTTON_16
	private static boolean isGamePadButton(int keyCode)
	{
		return keyCode >= KeyEvent.KEYCODE_BUTTON_1 && keyCode <= KeyEvent.KEYCODE_BUTTON_16;
	}
	
	// works in both Honeycomb and lower APIs (< 12)
	private static boolean isGameKey(int keyCode)
	{
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_DPAD_UP:
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        case KeyEvent.KEYCODE_DPAD_CENTER:
	        case KeyEvent.KEYCODE_BACK:
	        case KeyEvent.KEYCODE_BUTTON_A:
	        case KeyEvent.KEYCODE_BUTTON_B:
	        case KeyEvent.KEYCODE_BUTTON_C:
	        case KeyEvent.KEYCODE_BUTTON_X:
	        case KeyEvent.KEYCODE_BUTTON_Y:
	        case KeyEvent.KEYCODE_BUTTON_Z:
	        case KeyEvent.KEYCODE_BUTTON_L1:
	        case KeyEvent.KEYCODE_BUTTON_R1:
	        case KeyEvent.KEYCODE_BUTTON_L2:
	        case KeyEvent.KEYCODE_BUTTON_R2:
	        case KeyEvent.KEYCODE_BUTTON_START:	        	
	        case KeyEvent.KEYCODE_BUTTON_SELECT:
	        case KeyEvent.KEYCODE_MENU:  	        	
	        	return true;
	        default:
	        	// Keys outside the fixed list use the platform gamepad check from API 12 on, and
	        	// the BUTTON_1 to BUTTON_16 range test before that.
	        	if(Build.VERSION.SDK_INT >= 12) {
	            	return KeyEvent.isGamepadButton(keyCode);
	        	}
	        	else {
	        		return isGamePadButton(keyCode);
	        	}
	    }
	}
	
	public boolean onKeyDown(KeyEvent event)
	{
		boolean result = false;

		int keyCode = event.getKeyCode();
		
		// Repeats from a held key have a repeat count above 0 and are ignored, so only the first
		// press of a key is recorded.
		if (event.getRepeatCount() == 0 && isGameKey(keyCode))
		{
			mKeys.put(keyCode, 1);
			result = true;
		}

		return result;
	}

	public boolean onKeyUp(KeyEvent event)
	{
		boolean result = false;
		int keyCode = event.getKeyCode();
		
		// A release has no repeat check, so any game key is marked up.
		if (isGameKey(keyCode))
		{
			mKeys.put(keyCode, 0);
			result = true;
		}

		return result;
	}
	
	/**
	 * True only when the model string matches and the configuration reports D-pad navigation that
	 * is not hidden. Any exception, including a context not yet set, yields false.
	 */
	public static boolean xperiaIsKeypadOpen()
	{
		try
		{		
		    String deviceModel = Build.MODEL;
		    if (deviceModel.indexOf("R800") >= 0 || deviceModel.indexOf("RZ1i") >= 0)//xperia play
		    {		
		    	if(mContext.getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD &&
		    	   mContext.getResources().getConfiguration().navigationHidden == Configuration.NAVIGATIONHIDDEN_NO)
		    	{
		    		return true;
		    	}
		    }
		}
		catch (Exception e)
		{
			Log.i("game", "xperiaIsKeypadOpen:" + e);
		}
    	
    	return false;
	}
	
	
	public static boolean xperiaIsXOkeysSwapped()
	{
		// Looks through the key maps of all input devices; returns true if any of them
		// labels DPAD_CENTER with the circle symbol.
		 
		if (Build.VERSION.SDK_INT >= 9) {
			try
			{
				int[] deviceIds = InputDevice.getDeviceIds();
				for(int i = 0; deviceIds!= null && i < deviceIds.length; i++)
				{
					// The try surrounds the whole loop, so a device whose key map fails to load
					// ends the scan and the result is false.
					KeyCharacterMap kcm = KeyCharacterMap.load(deviceIds[i]);
						
					if (kcm != null)
					{
						if(DEFAULT_O_BUTTON_LABEL == kcm.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER))
						{   
							return true;
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.i("game", "xperiaIsXOkeysSwapped:" + e);
			}
		}
		
		return false;
	}	
}
