/*
 * Bridges Android game-controller input to native game code. Key and joystick events given to
 * dispatchKeyEvent and dispatchGenericMotionEvent are turned into engine button and axis values,
 * while connect and disconnect notices come from periodically polling the device list. getInstance
 * builds the per-controller key tables once. init then needs the activity, so that a single
 * scheduler thread can call updateDevices every PERIOD milliseconds, and destroy stops that
 * thread. Every native callback is queued on the Cocos2dx GL view instead of being called on the
 * caller's thread.
 */
package com.talrevex;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameControllerInput
{	
	/**
	 * Engine button IDs that the key tables in initKeyCodeMap map Android key codes onto.
	 */
	public static final int GAMEPAD_BUTTON_OK = 0;
	public static final int GAMEPAD_BUTTON_BACK = 1;
	public static final int GAMEPAD_BUTTON_LEFT = 2;
	public static final int GAMEPAD_BUTTON_RIGHT = 3;
	public static final int GAMEPAD_BUTTON_UP = 4;
	public static final int GAMEPAD_BUTTON_DOWN = 5;
	public static final int GAMEPAD_BUTTON_CUSTOM_0 = 6;
	public static final int GAMEPAD_BUTTON_CUSTOM_1 = 7;
			
	/**
	 * Controller type IDs sent to native code. getControllerType yields only UNKNOWN, XPERIA or
	 * PS3 from device names, and updateDevices treats any value above CONTROLLER_ID_XPERIA as an
	 * external controller.
	 */
	public static final int CONTROLLER_ID_MfiGamepad = 3;
	public static final int CONTROLLER_ID_UNKNOWN = 0; 
	public static final int CONTROLLER_ID_PS3 = 2;	
	public static final int CONTROLLER_ID_XPERIA = 1;	
	public static final int CONTROLLER_ID_MfiExtendedGamepad = 4;
	
	/**
	 * Substrings matched case-insensitively against device names; they also serve as the keys of
	 * keyCodesMap.
	 */
	public static final String KEYPAD_XPERIA = "keypad-zeus";	
	public static final String KEYPAD_PS3_CONTROLLER = "PLAYSTATION(R)3";	
	
	public static final int DEFAULT_CONTROL_SET = 0;
	/**
	 * canMappingToGamePad rejects system keys with this scan code even while the keypad is open,
	 * so they are never forwarded as gamepad buttons.
	 */
	public static final int MENU_BACK_SCAN_CODE = 158;
	
	private static GameControllerInput _instance = null;
	/**
	 * The OK/back swap check in initKeyCodeMap runs only here, so that assignment is fixed for the
	 * life of the instance.
	 */
	public static GameControllerInput getInstance()
	{
		if (_instance == null)
		{
			_instance = new GameControllerInput();
			_instance.initKeyCodeMap();
		}

		return _instance;
	}

	/**
	 * One table row: an Android key code and the engine button it becomes.
	 */
	private class KeyMapInfo
	{
		public KeyMapInfo(int k, int c)
		{
			this.key=k;
			this.code=c;
		}
		public int key;
		public int code;
	}	
	
	public Activity activity = null;	
	/**
	 * Maps a controller-name constant to its key table; filled only by initKeyCodeMap.
	 */
	private HashMap<String, KeyMapInfo[]> keyCodesMap = new HashMap<String, KeyMapInfo[]>();
	/**
	 * Holds the devices already announced through handleGamepadConnected, keyed by Android device
	 * id. updateDevices adds and removes entries so that each connect notice is matched by at most
	 * one disconnect notice.
	 */
	private SparseArray<InputDeviceState> mInputDeviceStates = new SparseArray<InputDeviceState>();
	/**
	 * Overwritten by dispatchKeyEvent with a new object on every key event, so it describes only
	 * the latest event's device.
	 */
	private InputDeviceState actDeviceState = null;
	/**
	 * A single thread runs the periodic updateDevices task until destroy shuts it down.
	 */
	private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
	
	//always call it before application finished	
	public void destroy()
	{
		if (mScheduler != null)
		{
			mScheduler.shutdown();
		}
	}

	public void init(Context context)
	{
		Log.i("game", "GameControllerInput is inited");
		
		// The context must be an Activity or the cast throws ClassCastException. A null context
		// passes the cast and simply skips scheduling.
		activity = (Activity) context;
		if (activity != null) 
		{
			activity.runOnUiThread(new Runnable() 
			{				
				public void run()
				{
					try
					{
						//poll devices periodically for connects and disconnects
						Runnable timerTask = new Runnable()
						{
							public void run()
							{
								updateDevices();
							}
						};

						// The first poll comes after START_SCHEDULE_DELAY ms and then one every
						// PERIOD ms, so with 2000 a newly plugged pad may take up to about two
						// seconds to be reported. updateDevices catches its own exceptions, which
						// matters because a fixed-rate task that throws is never run again.
						mScheduler.scheduleAtFixedRate(timerTask, START_SCHEDULE_DELAY, PERIOD, TimeUnit.MILLISECONDS);
					}
					catch (Exception ex) {}
				}
			});
		}
	}

	//check if we have new devices or removed
	public void updateDevices()
	{
		
		// First pass: announce each device id not yet recorded, but only if its name identifies a
		// known controller. An unrecognised device is not stored, so it is examined again on every
		// poll.
		if (Build.VERSION.SDK_INT >= 9)
		{
			try
			{
				//check new controllers
				int[] deviceIds = InputDevice.getDeviceIds();
				int i;
				
				for (i = 0; deviceIds != null && i < deviceIds.length; i++)
				{				
					InputDeviceState dev = mInputDeviceStates.get(deviceIds[i]);
					
					if (dev == null)
					{
						dev = new InputDeviceState(InputDevice.getDevice(deviceIds[i]));						
						int cType = getControllerType(dev.getDeviceName());
						
						// Worked case: a name containing the PS3 string gives cType 2, which is
						// above CONTROLLER_ID_XPERIA, so the device is added. The keypad type 1 is
						// added only while the keypad is reported open, and UNKNOWN 0 is never
						// added.
						if ((cType == CONTROLLER_ID_XPERIA && InputDeviceState.xperiaIsKeypadOpen()) || cType > CONTROLLER_ID_XPERIA) //>1 external
						{
							mInputDeviceStates.append(deviceIds[i], dev);
							handleGamepadConnected(deviceIds[i], cType);							
							
							Log.i("game", "Device added: " + dev.getDeviceName());
						}
					}					
				}
				
				//send removed device, going backwards so that a removal shifts no entry still to check
				for (int j = mInputDeviceStates.size() - 1; j >= 0; j--)
				{
					int key = mInputDeviceStates.keyAt(j);
					InputDeviceState val = mInputDeviceStates.get(key);
					boolean isInDevices = false;
					
					for (i = 0; deviceIds != null && i < deviceIds.length; i++)
					{
						// A recorded device whose id is still listed counts as present, unless it
						// is the keypad type and the keypad is now closed. In that case it is
						// reported as disconnected even though its id remains.
						if (key == deviceIds[i] && val != null)
						{
							//the Xperia keypad only counts while it is open
							int cType = getControllerType(val.getDeviceName());
							
							if ((cType == CONTROLLER_ID_XPERIA && InputDeviceState.xperiaIsKeypadOpen()) || cType != CONTROLLER_ID_XPERIA)
							{
								isInDevices = true;								
							}
							break;
						}
					}
					
					// Each missing or closed device gets one disconnect notice and is then
					// dropped, so if it shows up again later the first pass announces a fresh
					// connect.
					if (!isInDevices)
					{
						if (val != null)
						{						
							int cType = getControllerType(val.getDeviceName());
							handleGamepadDisconnected(key, cType);
							Log.i("game", "Device removed: " + val.getDeviceName());
						}
						mInputDeviceStates.remove(key);						
					}
				}
			}
			catch (Exception ex) {}
		}
	}

	public void initKeyCodeMap()
	{
    int buttonOK = GAMEPAD_BUTTON_OK;
    int buttonBack = GAMEPAD_BUTTON_BACK;

    // When DPAD_CENTER carries the circle label, OK and back trade places in the keypad table
    // only; the PS3 table never changes.
    if (InputDeviceState.xperiaIsXOkeysSwapped())
    {
        int tmp = buttonBack;
        buttonBack = buttonOK;
        buttonOK = tmp;
    }
    keyCodesMap.put(KEYPAD_XPERIA,
      new KeyMapInfo[]
      {
        new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_X, GAMEPAD_BUTTON_CUSTOM_0),
        new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_Y, GAMEPAD_BUTTON_CUSTOM_1),
        new KeyMapInfo(KeyEvent.KEYCODE_DPAD_CENTER, buttonOK),
        new KeyMapInfo(KeyEvent.KEYCODE_BACK, buttonBack),
      }
    );

		keyCodesMap.put(KEYPAD_PS3_CONTROLLER,
			new KeyMapInfo[]
			{
				new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_A, GAMEPAD_BUTTON_CUSTOM_0),
				new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_B, GAMEPAD_BUTTON_CUSTOM_1),
				new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_X, GAMEPAD_BUTTON_OK),
				new KeyMapInfo(KeyEvent.KEYCODE_BUTTON_Y, GAMEPAD_BUTTON_BACK),
			}
		);
	}

	public boolean isInited()
	{
		return activity!=null;
	}

	/**
	 * An open keypad wins over every attached device. Otherwise devices are scanned in id order,
	 * the first one with a recognised name decides, and UNKNOWN is returned when none matches.
	 */
	public static int getControllerID() 
	{
		int cid = CONTROLLER_ID_UNKNOWN;
		
		if(InputDeviceState.xperiaIsKeypadOpen())
		{			
			cid = CONTROLLER_ID_XPERIA;
		}
		else if(Build.VERSION.SDK_INT >= 9)
		{
			int[] deviceIds = InputDevice.getDeviceIds();
									
			for(int i = 0; deviceIds!=null && i < deviceIds.length; i++ )
			{
				InputDevice dev = InputDevice.getDevice(deviceIds[i]);
				
				if(dev !=null)
				{
					cid =getInstance().getControllerType(dev.getName()); 
					
					if(cid > CONTROLLER_ID_UNKNOWN)
					{
						return cid;//the first known controller wins
					}
				}
			}
		}
				
		return cid;
	}
	
    public static int getActiveControllerSet()
    {
    	return getControllerSet(getControllerID());
    }

    /**
     * Each controller ID currently maps to DEFAULT_CONTROL_SET, because the switch has only a
     * default branch.
     */
    public static int getControllerSet(int ControllerID)
    {
		int controlSet = DEFAULT_CONTROL_SET;
 	
		switch(ControllerID)
		{						
		default:		
			controlSet = DEFAULT_CONTROL_SET;
			break;
		}
				
		return controlSet;
    }				

	public int getControllerType(InputDevice dev)
	{
		if(Build.VERSION.SDK_INT >= 9) 
		{
			if(dev != null)
			{				
				String devName = dev.getName();
				return getControllerType(devName);
			}
		}
		
		return CONTROLLER_ID_UNKNOWN;
	}
	
	/**
	 * Matching uses case-insensitive substrings, and the keypad name is tested before the PS3
	 * name.
	 */
	public int getControllerType(String devName)
	{			
		if(devName.toLowerCase().contains(KEYPAD_XPERIA.toLowerCase()))
		{
			return CONTROLLER_ID_XPERIA;//returned id for "zeus" controller
		}		
		else if(devName.toLowerCase().contains(KEYPAD_PS3_CONTROLLER.toLowerCase()))
		{
			return CONTROLLER_ID_PS3;//returned id for ps3 controller
		}
		
		return CONTROLLER_ID_UNKNOWN;
	}	
	
	private boolean canMappingToGamePad(KeyEvent evt)
	{		
		boolean xperiaIsKeypadOpen = InputDeviceState.xperiaIsKeypadOpen();		
		// Truth table: a non-system key always passes. A system key is rejected while the keypad
		// is closed, and while it is open it passes unless its scan code is MENU_BACK_SCAN_CODE.
		return !((evt.isSystem() && !xperiaIsKeypadOpen) || (evt.isSystem() && xperiaIsKeypadOpen && evt.getScanCode() == MENU_BACK_SCAN_CODE));
	}
	
	/**
	 * Returns false for every event, so a caller that relies on the return value lets normal key
	 * handling continue even after a native button event was queued.
	 */
	public boolean dispatchKeyEvent(KeyEvent evt)
	{
		// A new InputDeviceState is built for each event, so the controller ID set below does not
		// carry over to the next event.
		actDeviceState = getInputDeviceState(evt);
	    
		if(actDeviceState != null && canMappingToGamePad(evt))
        {
			String devName = actDeviceState.getDeviceName();
			int keyCode = evt.getKeyCode();
			int cType = getControllerType(devName);
			
			actDeviceState.setControllerID(cType);
			
			// Only the open keypad and PS3 pads are translated; key codes from other controllers
			// go on as raw Android key codes. A key missing from its table becomes -1 and is
			// dropped below. Example: PS3 KEYCODE_BUTTON_X becomes GAMEPAD_BUTTON_OK, which is 0.
			switch(cType)
			{				
			case CONTROLLER_ID_XPERIA:
				if(InputDeviceState.xperiaIsKeypadOpen())
				{
					keyCode = findKeyCode(KEYPAD_XPERIA, keyCode);					
				}
				break;
				
			case CONTROLLER_ID_PS3:					
				keyCode = findKeyCode(KEYPAD_PS3_CONTROLLER, keyCode);
				break;
				
			default://other controllers here					
				break;				
			}
			
			// Only DOWN and UP are forwarded. Auto-repeat arrives as further DOWN events with a
			// repeat count, and each of those is forwarded too.
			switch (evt.getAction())
			{
			case KeyEvent.ACTION_DOWN:
	            if (keyCode >= 0)
	            {                                 
	                handleGamepadButtonDown(actDeviceState.getControllerID(), keyCode);
	            }					
	            break;
	        case KeyEvent.ACTION_UP:
				if (keyCode >= 0)
				{
					handleGamepadButtonUp(actDeviceState.getControllerID(), keyCode);
				}
				break;						
			}			
        }
        return false;
	}
	
	/**
	 * Linear search of the controller's table. Returns -1 when the controller has no table or the
	 * key is not in it.
	 */
	private int findKeyCode(String controllerType, int keyCode)
	{
		if(keyCodesMap.containsKey(controllerType))
		{
			KeyMapInfo[] mapInfo = keyCodesMap.get(controllerType);
			
			if (mapInfo != null)
			{		
				for(int i = 0; i < mapInfo.length; i++)
				{
					if(mapInfo[i].key == keyCode)
					{
						return mapInfo[i].code;
					}
				}
	            
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns null below API 9 or for an event without a device, and both dispatch methods then
	 * ignore the event.
	 */
	private InputDeviceState getInputDeviceState(InputEvent evt)
	{
		InputDeviceState ids = null;

        if (Build.VERSION.SDK_INT >= 9) 
        {
        	InputDevice dev = evt.getDevice();
            
			if (dev != null) 
			{
				ids = new InputDeviceState(dev);
			}
        }   
            
		return ids;
	}
			
	/**
	 * Returns true for every motion event, joystick or not.
	 */
	public boolean dispatchGenericMotionEvent(MotionEvent evt)
	{
		if ((evt.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
		{				
			if (evt.getAction() == MotionEvent.ACTION_MOVE)
			{								
				InputDeviceState state = getInputDeviceState(evt);
				// onJoystickMotion returns true whenever the source is joystick-class, which the
				// check above already ensured.
				if (state != null && state.onJoystickMotion(evt))
				{
	                // Process the movements starting from the
	                // earliest historical position in the batch
	                final int historySize = evt.getHistorySize();
	                for (int i = 0; i < historySize; i++)
	                {
	                    // Process the event at historical position i
	                    processJoystickInput(evt.getDevice(), evt, i);
	                }

	                // Process the current movement sample in the batch (position -1)
	                processJoystickInput(evt.getDevice(), evt, -1);
	            }	                
	        }		    
		}
	
	    return true;
	}

	/**
	 * Sends every motion range of the device, not only the axes that changed, each value scaled by
	 * InputDeviceState.ProcessAxis. Below API 12 nothing is sent. Example: 3 historical samples on
	 * a device with 6 ranges give 4 × 6 = 24 queued native calls.
	 */
	private void processJoystickInput(InputDevice dev, MotionEvent event, int historyPos)
	{
		if (Build.VERSION.SDK_INT >= 12)
		{		
			List<InputDevice.MotionRange> motionRanges = dev.getMotionRanges();
		    Iterator<InputDevice.MotionRange> iterator = motionRanges.iterator();		    
		    while (iterator.hasNext())
		    {
		    	InputDevice.MotionRange range = iterator.next();
		    	int axis = range.getAxis();

                if (range != null)
                {
                    final float value = (historyPos < 0) ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);
                    final float processedValue = InputDeviceState.ProcessAxis(range, value);

					handleGamepadAxisValueChanged(getControllerType(dev), axis, processedValue);					
                }
		    	
		    }
		}
		
	}		
	
	/**
	 * Each handle method captures its arguments as final values and queues the native call on the
	 * Cocos2dx GL view, so it runs later on that view's thread rather than the caller's.
	 */
	public void handleGamepadButtonDown(final int gamepadID, final int buttonID)
	{				
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
		{						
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
			public void run()
			{				
				nativeGamepadAxisValueChanged(gamepadID, axisID, value);
			}
		});
	}
	
	public void handleGamepadConnected(final int gamepadID, final int type)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
		{						
			public void run()
			{				
				nativeGamepadConnected(gamepadID, type);
			}
		});
	}
	
	public void handleGamepadDisconnected(final int gamepadID, final int type)
	{
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
		{						
			public void run()
			{				
				nativeGamepadDisconnected(gamepadID, type);
			}
		});
	}	
	
	/**
	 * Implemented in native code; the queued runnables discard the boolean results.
	 */
	private static native boolean nativeGamepadButtonDown(int gamepadID, int buttonID);
	private static native boolean nativeGamepadButtonUp(int gamepadID, int buttonID);
	private static native boolean nativeGamepadAxisValueChanged(int gamepadID, int axisID, float value);
	private static native boolean nativeGamepadConnected(int gamepadID, int type);
	private static native boolean nativeGamepadDisconnected(int gamepadID, int type);
		
	private static final int PERIOD = 2000;//device polling interval in milliseconds
	/**
	 * Delay in milliseconds before the first device poll.
	 */
	private static final int START_SCHEDULE_DELAY = 50; 
}
