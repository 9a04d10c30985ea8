/*
 * Tracks connected gamepads and turns Android key and joystick events into gamepad events for
 * native code. init schedules updateDevices on a single-thread scheduler, 50 ms after start and
 * then every 2000 ms. updateDevices compares the platform's device ids with mInputDeviceStates and
 * reports connects and disconnects. dispatchKeyEvent maps key codes through per-controller tables
 * built by initKeyCodeMap, and dispatchGenericMotionEvent forwards every joystick axis value.
 * Every notification is queued on the GL surface view before the native method runs; destroy shuts
 * the scheduler down and a later init replaces it.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

@SuppressWarnings("unused")
public class GameControllerInput 
{
	/**
	 * Engine button ids; the key tables also use raw ids 9 to 18, above GAMEPAD_BUTTON_CUSTOM_0.
	 */
	public static final int GAMEPAD_BUTTON_INVALID = 0;
	public static final int GAMEPAD_BUTTON_OK = 1;
	public static final int GAMEPAD_BUTTON_BACK = 2;
	public static final int GAMEPAD_BUTTON_LEFT = 3;
	public static final int GAMEPAD_BUTTON_RIGHT = 4;
	public static final int GAMEPAD_BUTTON_UP = 5;
	public static final int GAMEPAD_BUTTON_DOWN = 6;
	public static final int GAMEPAD_BUTTON_PAUSE = 7;
	public static final int GAMEPAD_BUTTON_CUSTOM_0 = 8;

	/**
	 * Scan code that canMappingToGamePad rejects for system keys while the keypad is open.
	 */
	public static final int MENU_BACK_SCAN_CODE = 158;
	
	/**
	 * Type codes; matching names in getControllerType(String) only ever yields UNKNOWN, XPERIA or
	 * PS3.
	 */
	public static final int CONTROLLER_ID_UNKNOWN = 0;
	public static final int CONTROLLER_ID_XPERIA  = 1;
	public static final int CONTROLLER_ID_PS3     = 2;
	public static final int CONTROLLER_ID_MfiGamepad     = 3;
	public static final int CONTROLLER_ID_MfiExtendedGamepad = 4;

	/**
	 * Substrings matched case-insensitively against device names, and also the keys of
	 * keyCodesMap.
	 */
	public static final String KEYPAD_XPERIA = "keypad-zeus";
	public static final String KEYPAD_PS3_CONTROLLER = "PLAYSTATION(R)3";

	public static final int DEFAULT_CONTROL_SET = 0;

	private static GameControllerInput _instance = null;
    public Activity activity = null;
	/**
	 * Maps a keypad name to ordered pairs of (Android key code, engine button id); findKeyCode
	 * takes the first matching pair.
	 */
	private HashMap<String, KeyMapInfo[] > keyCodesMap = new HashMap<String, KeyMapInfo[]>();

	/**
	 * Tracked devices keyed by platform device id; updateDevices writes it from the scheduler
	 * thread. SparseArray keeps the keys sorted, so index order is ascending id order.
	 */
	private SparseArray<InputDeviceState> mInputDeviceStates = new SparseArray<InputDeviceState>();
	/**
	 * State of the most recent key event's device, rebuilt on each dispatchKeyEvent rather than
	 * taken from mInputDeviceStates.
	 */
	private InputDeviceState actDeviceState = null;
	
	private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
	private boolean debugMode = false;
	
	private static native boolean nativeGamepadButtonDown(int gamepadID, int buttonID);
	private static native boolean nativeGamepadButtonUp(int gamepadID, int buttonID);
	private static native boolean nativeGamepadAxisValueChanged(int gamepadID, int axisID, float value);
	private static native boolean nativeGamepadConnected(int gamepadID, int contType);
	private static native boolean nativeGamepadDisconnected(int gamepadID, int contType);

	/**
	 * Lazy creation; the key tables are built here once, so xperiaIsXOkeysSwapped is read only on
	 * first use.
	 */
	public static GameControllerInput getInstance()
	{
		if(_instance == null)
		{
			_instance = new GameControllerInput();
			_instance.initKeyCodeMap();
		}
		
		return _instance;
	}
	
	public void destroy()
	{
		if(mScheduler != null)
			mScheduler.shutdown();
	}
	
	public void init(final Context context)
	{
		Log.i("game", "GameControllerInput is inited");
		// The context must be an Activity or the cast throws; a null context leaves activity null
		// and nothing is scheduled.
		activity = (Activity)context;
		// A destroyed activity's scheduler is shut down, so a new activity gets a new one.
		if(mScheduler.isShutdown())
			mScheduler = Executors.newScheduledThreadPool(1);
		if(activity != null)
		{
			// Each init call adds another periodic poll to the current scheduler, unless that
			// scheduler was shut down.
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						Runnable timerTask = new Runnable()
						{
							@Override
							public void run() 
							{
								updateDevices();
							}
						};
						mScheduler.scheduleAtFixedRate(timerTask, START_SCHEDULE_DELAY, PERIOD, TimeUnit.MILLISECONDS);	
					}catch(Exception e)
					{
						
					}		
				}
			});

		}	
	}
	
	private static final int START_SCHEDULE_DELAY = 50;
	private static final int PERIOD = 2000;

	/**
	 * The first pass adds unseen ids whose type qualifies: XPERIA only while the keypad is open,
	 * PS3 always, UNKNOWN never. The second pass drops entries whose id vanished, or whose XPERIA
	 * keypad closed. Example: platform ids {3,7}, tracked {3,5}, 7 named as a PS3 pad: 7 is added
	 * with a connect event, and 5 is removed with a disconnect event.
	 */
	public void updateDevices()	
	{
		// InputDevice.getDeviceIds needs API level 9; below it nothing is ever tracked.
		if (android.os.Build.VERSION.SDK_INT >= 9) 
		{		
			try
			{
				int[] deviceIds = InputDevice.getDeviceIds();	
				for (int i = 0; deviceIds != null && i < deviceIds.length; i++) 
				{
					InputDeviceState odstate = mInputDeviceStates.get(deviceIds[i]);
					if (odstate == null) 
					{
						InputDeviceState ds = new InputDeviceState(InputDevice.getDevice(deviceIds[i]));
	
						int cType = getControllerType(ds.getDeviceName());
						// cType > CONTROLLER_ID_XPERIA admits PS3 and any higher code; UNKNOWN (0)
						// never qualifies.
						if ((cType == CONTROLLER_ID_XPERIA && InputDeviceState.xperiaIsKeypadOpen() == true) || cType > CONTROLLER_ID_XPERIA)
						{		
							mInputDeviceStates.append(deviceIds[i], ds);			

							handleGamepadConnected(deviceIds[i], cType);

							if(debugMode == true)
								Log.i("game", "Device added: " + ds.getDeviceName() + " " + deviceIds[i] + " " + cType);						
						}
					}
				}			
	
				// Check for devices that have been removed. Going backwards, a removal shifts no
				// entry that is still to be checked.
				for (int i = mInputDeviceStates.size() - 1; i >= 0; i--) 
				{
					int key = mInputDeviceStates.keyAt(i);
					InputDeviceState devicestate = mInputDeviceStates.get(key);
					// rem stays true when the id is no longer listed, or when a listed XPERIA
					// device's keypad is closed.
					boolean rem = true;
					for (int j = 0; deviceIds != null && j < deviceIds.length; j++) 
					{
						if (key == deviceIds[j] && devicestate != null) 
						{				
							int cType = getControllerType(devicestate.getDeviceName());					
	
							if ((cType == CONTROLLER_ID_XPERIA && InputDeviceState.xperiaIsKeypadOpen() == true) || cType != CONTROLLER_ID_XPERIA)
							{
								rem = false;
							}
							break;
						}
					}
					if (rem == true)
					{
						// A null entry is removed without a disconnect event.
						if(devicestate != null)
						{
							int cType = getControllerType(devicestate.getDeviceName());
							handleGamepadDisconnected(key, cType);

							if(debugMode)
								Log.i("game", "Device removed: " + devicestate.getDeviceName());					 
						}	
						mInputDeviceStates.remove(key);
					}
				}
			}catch(Exception e)
			{
				
			}		
		}
	}

	/**
	 * When xperiaIsXOkeysSwapped is true, the KEYPAD_XPERIA table sends DPAD_CENTER as BACK and
	 * KEYCODE_BACK as OK; the PS3 table is fixed.
	 */
	public void initKeyCodeMap()
	{
		boolean swapped = InputDeviceState.xperiaIsXOkeysSwapped();
		int buttonOK = swapped ? GAMEPAD_BUTTON_BACK : GAMEPAD_BUTTON_OK;
		int buttonBack = swapped ? GAMEPAD_BUTTON_OK : GAMEPAD_BUTTON_BACK;

		KeyMapInfo[] keypad_zeus = { new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_X, GAMEPAD_BUTTON_CUSTOM_0), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_Y, 9), new KeyMapInfo(KeyEvent.KEYCODE_DPAD_CENTER, buttonOK), new KeyMapInfo(KeyEvent.KEYCODE_BACK, buttonBack), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_START, 10), new KeyMapInfo(KeyEvent.KEYCODE_MENU, 11), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_L1, 12), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_R1, 13), new KeyMapInfo(KeyEvent.KEYCODE_DPAD_LEFT, GAMEPAD_BUTTON_LEFT), new KeyMapInfo(KeyEvent.KEYCODE_DPAD_RIGHT, GAMEPAD_BUTTON_RIGHT), new KeyMapInfo(KeyEvent.KEYCODE_DPAD_UP, GAMEPAD_BUTTON_UP), new KeyMapInfo(KeyEvent.KEYCODE_DPAD_DOWN, GAMEPAD_BUTTON_DOWN) };
		keyCodesMap.put(KEYPAD_XPERIA, keypad_zeus);
		
		KeyMapInfo[] keypad_PS3Controller = { new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_X, GAMEPAD_BUTTON_OK), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_Y, GAMEPAD_BUTTON_BACK), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_A, GAMEPAD_BUTTON_CUSTOM_0), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_B, 9), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_START, 10), new KeyMapInfo(KeyEvent.KEYCODE_MENU, 11), new KeyMapInfo(KeyEvent.KEYCODE_DPAD_LEFT, GAMEPAD_BUTTON_LEFT), new KeyMapInfo(KeyEvent.KEYCODE_DPAD_RIGHT, GAMEPAD_BUTTON_RIGHT), new KeyMapInfo(KeyEvent.KEYCODE_DPAD_UP, GAMEPAD_BUTTON_UP), new KeyMapInfo(KeyEvent.KEYCODE_DPAD_DOWN, GAMEPAD_BUTTON_DOWN), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_L1, 12), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_R1, 13), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_L2, 14), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_R2, 15), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_THUMBL, 16), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_THUMBR, 17), new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_1, 18) };

		keyCodesMap.put(KEYPAD_PS3_CONTROLLER, keypad_PS3Controller);
	}

	/**
	 * True only after init received a non-null context.
	 */
	public boolean isInited()
	{
		return (activity != null);
	}
	
	/**
	 * Returns XPERIA whenever the keypad is open, whatever devices exist. Otherwise it returns the
	 * type of the first platform device with a known name, scanning all devices and not just
	 * tracked ones, or UNKNOWN.
	 */
	public static int getControllerID()
	{
		int contType = CONTROLLER_ID_UNKNOWN;

		if (InputDeviceState.xperiaIsKeypadOpen() == true) 
		{
			contType = CONTROLLER_ID_XPERIA;
		} else 
		{
			if (android.os.Build.VERSION.SDK_INT >= 9) 
			{
				int[] deviceIds = InputDevice.getDeviceIds();
				for (int i = 0; deviceIds != null && i < deviceIds.length; i++) {

					InputDevice dev = InputDevice.getDevice(deviceIds[i]);

					if (dev != null) {
						contType = getInstance().getControllerType(dev.getName());
						if (contType > CONTROLLER_ID_UNKNOWN)
							return contType;
					}

				}
			}
		}
		return contType;		
	}
	
	/**
	 * idx is a position in mInputDeviceStates, in ascending device id order; valid range is 0 to
	 * getControllerCountJ() - 1. Out of range, or below API 9, it returns 0.
	 */
	public int getControllerID(int idx)
	{
		int key = 0;
		if (android.os.Build.VERSION.SDK_INT >= 9) 
		{
			if(idx < mInputDeviceStates.size() && idx >= 0)
			{
				key = mInputDeviceStates.keyAt(idx);
			}
			if(debugMode)
				Log.i("game", "java - getControllerID - "+key+" "+mInputDeviceStates.size());
		}		
		
		return key;
	}
	
	/**
	 * Only tracked ids get a type, and it is recomputed from the live device's name; an untracked
	 * id returns UNKNOWN.
	 */
	public int getControllerType(int controllerID)
	{
		if (android.os.Build.VERSION.SDK_INT >= 9) 
		{
			for(int i=0;i<mInputDeviceStates.size();i++)
			{								
				if(mInputDeviceStates.keyAt(i) == controllerID)
				{
					InputDevice inpd = InputDevice.getDevice(controllerID);
					return getControllerType(inpd);
				}	
			}
		}			
		
		return CONTROLLER_ID_UNKNOWN;
	}
	
	//NB: anyhow redirected to index 0 for now
	static public int getActiveControllerSet()
	{
		return getControllerSet(getControllerID());
	}
	
	//NB : anyhow redirected to index 0 for now
	static public int getControllerSet(int controller)
	{
		switch(controller)
		{
		case CONTROLLER_ID_XPERIA:
			
			return DEFAULT_CONTROL_SET;
		case CONTROLLER_ID_PS3:
			return DEFAULT_CONTROL_SET;
		case CONTROLLER_ID_UNKNOWN:
			return DEFAULT_CONTROL_SET;
		}
		return DEFAULT_CONTROL_SET;
	}
		
	public int getControllerType(InputDevice dev)
	{	
		if (android.os.Build.VERSION.SDK_INT >= 9) 
		{
			if(dev != null)
			{
				return getControllerType(dev.getName());
			}
		}			
		
		return CONTROLLER_ID_UNKNOWN;	
	}
	
	/**
	 * devName must not be null, since toLowerCase is called on it. The XPERIA match is tested
	 * first. Example: "Wireless PLAYSTATION(R)3 pad" lowercases to text containing
	 * "playstation(r)3", giving CONTROLLER_ID_PS3.
	 */
	public int getControllerType(String devName)
	{					
		int contType = CONTROLLER_ID_UNKNOWN;
		if(debugMode)
			Log.i("game", "java - getControllerType - "+devName);
		
		if( devName.toLowerCase().contains(KEYPAD_XPERIA.toLowerCase()) )
		{
			return CONTROLLER_ID_XPERIA;		
		}
		else
		if( devName.toLowerCase().contains(KEYPAD_PS3_CONTROLLER.toLowerCase()) )
		{
			if(debugMode)
				Log.i("game", "java - getControllerType found - KEYPAD_PS3_CONTROLLER");

			return CONTROLLER_ID_PS3;		
		} 
		return contType;
	}
	/**
	 * key is an Android key code; code is the engine button id sent to native code.
	 */
	private class KeyMapInfo 
	{
		public int key;
		public int code;
		public KeyMapInfo(int key,int code)
		{
			this.key = key;
			this.code = code;
		}
	}
	
	/**
	 * Number of tracked devices, which bounds the index for getControllerID(int).
	 */
	public int getControllerCountJ()
	{
		if(debugMode)
			Log.i("game", "getControllerCountJ() - "+mInputDeviceStates.size());

		return mInputDeviceStates.size();
	}

	/**
	 * Non-system keys always pass. System keys pass only while the keypad is open, and then not
	 * with scan code 158.
	 */
	private boolean canMappingToGamePad(KeyEvent event)
	{
		boolean xperiaKeypadOpen = InputDeviceState.xperiaIsKeypadOpen();

		// allow non-system events
		// allow system events when xperia keypad is open,
		// except the menu/back scan code
		return (!event.isSystem() || xperiaKeypadOpen) && (!event.isSystem() || !xperiaKeypadOpen || event.getScanCode() != MENU_BACK_SCAN_CODE);
	}
	
	/**
	 * Always returns false, even when the event was forwarded. The device state comes from the
	 * event, so keys from untracked devices are forwarded too. With an UNKNOWN type, or an XPERIA
	 * type whose keypad is closed, the raw Android key code is sent unmapped. A mapped key not in
	 * its table becomes -1 and is dropped. The gamepad id is read back after
	 * setControllerID(contType).
	 */
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		actDeviceState = getInputDeviceState(event);
		if (actDeviceState == null || !canMappingToGamePad(event))
			return false;

		String deviceName = actDeviceState.getDeviceName();
		int key = event.getKeyCode();	

		int contType = getControllerType(deviceName);

		actDeviceState.setControllerID(contType);

		switch(contType)
		{
		case CONTROLLER_ID_XPERIA:
		{	
			if(InputDeviceState.xperiaIsKeypadOpen() == true)
				key = findKeyCode( KEYPAD_XPERIA, key);	
		}
		break;
		case CONTROLLER_ID_PS3:
		{
			key = findKeyCode( KEYPAD_PS3_CONTROLLER, key);	
		}
		break;
		}	
		
		// Only ACTION_DOWN and ACTION_UP are forwarded; other actions are ignored.
		switch (event.getAction()) 
		{
		case KeyEvent.ACTION_DOWN:
			if(key >= 0 )
				handleGamepadButtonDown(actDeviceState.getControllerID(), key);
		break;
		case KeyEvent.ACTION_UP:
			if(key >= 0 )
				handleGamepadButtonUp(actDeviceState.getControllerID(), key);
		break;
		}
		
		return false;
	}

	/**
	 * Linear first-match search; returns -1 for an unknown table name or an unmapped key.
	 */
	private int findKeyCode(String controllerType,int key)
	{
		if(keyCodesMap.containsKey(controllerType))
		{
			KeyMapInfo[] lst = keyCodesMap.get(controllerType);
			if(lst != null)
			{
				for(int i=0;i<lst.length;i++)
					if(lst[i].key == key)
					{
						return lst[i].code;
					}
			}			
		}
		return -1;
	}

	/**
	 * Builds a fresh state per event; returns null below API 9 or when the event has no device.
	 */
	private InputDeviceState getInputDeviceState(InputEvent event) 
	{
		InputDeviceState deviceState = null;
		if (android.os.Build.VERSION.SDK_INT >= 9) 
		{			
			InputDevice device =  event.getDevice();
			if (device != null) 
			{
				deviceState = new InputDeviceState(device);
			}
		}
		return deviceState;
	}
	
	/**
	 * Only joystick-class ACTION_MOVE events accepted by onJoystickMotion are forwarded. Batched
	 * historical samples go first, oldest first, then the current sample with position -1. Always
	 * returns true, even for ignored events.
	 */
	public boolean dispatchGenericMotionEvent(MotionEvent event) 
	{					
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE) 
		{
			InputDeviceState deviceState = getInputDeviceState(event);
			if (deviceState != null && deviceState.onJoystickMotion(event)) {
				// process individual motion events.
				final int historySize = event.getHistorySize();
				for (int i = 0; i < historySize; i++) {
					processJoystickInput(event.getDevice(), event, i);
				}
				// process the current value for motion events.
				processJoystickInput(event.getDevice(), event, -1);
			}
		}
		return true;
	}

    /**
     * Needs API 12 for motion ranges. Every axis of the device is sent each time, changed or not.
     * The gamepad id passed is getControllerType(dev), a type code and not the device id.
     */
    private void processJoystickInput(InputDevice dev, MotionEvent event, int historyPos) 
    {    	
    	if (android.os.Build.VERSION.SDK_INT >= 12) {
    		for (InputDevice.MotionRange range : dev.getMotionRanges()) 
    		{
    			int axis = range.getAxis();
				if(range != null)
				{
					float v;
					if (historyPos >= 0)
					{
						v = event.getHistoricalAxisValue(axis, historyPos);
					} else {
						v = event.getAxisValue(axis);
					}
						
					v = InputDeviceState.ProcessAxis(range, v);
										
					handleGamepadAxisValueChanged(getControllerType(dev) , axis, v);
				}						
    		}
    	}
        
    }
	
	/**
	 * The native call runs later on the GL thread through queueEvent, so its boolean result is
	 * discarded. Calls queued from one thread reach native code in the order they were queued.
	 */
	public void handleGamepadButtonDown(final int gamepadID, final int buttonID)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeGamepadButtonDown(gamepadID, buttonID);
			}
			
		});
	}
	
	public void handleGamepadButtonUp(final int gamepadID, final int buttonID)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeGamepadButtonUp(gamepadID, buttonID);
			}
			
		});	
	}
	
	public void handleGamepadAxisValueChanged(final int gamepadID, final int axisID, final float value)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeGamepadAxisValueChanged(gamepadID, axisID, value);
			}
			
		});	
	}	
		
	/**
	 * Queued like button events, so a connect reaches native code before buttons queued after it.
	 */
	public void handleGamepadConnected(final int gamepadID, final int contType)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeGamepadConnected(gamepadID, contType);
			}
			
		});
	}
	
	public void handleGamepadDisconnected(final int gamepadID, final int contType)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
		{
			@Override
			public void run() 
			{
				nativeGamepadDisconnected(gamepadID, contType);
			}
			
		});
	}
}
