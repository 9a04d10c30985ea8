/*
 * Plugs shadow input devices into Robolectric's InputManager and sends key and motion events
 * through GameActivity's dispatch methods. It then checks what GameControllerInput sends out under
 * connected, disconnected, down, up and axis.
 */
package com.talrevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.utils.GameControllerInput;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManager;

public class GamepadTest extends GameTest
{
	/**
	 * A device with this name is typed CONTROLLER_ID_PS3. A device named USB Keyboard stays
	 * unknown.
	 */
	private static final String PS3 = "Sony PLAYSTATION(R)3 Controller";

	/** A pad with an X axis of -1..1 and a flat of 0.1, and a Y axis of -2..2. */
	private ShadowInputManager plugIn(int id, String name)
	{
		ShadowInputManager input = shadowOf(activity.getSystemService(InputManager.class));
		input.addInputDevice(new InputDevice.Builder().setId(id).setName(name).setSources(InputDevice.SOURCE_JOYSTICK)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f)
				.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -2f, 2f, 0f, 0f, 0f).build());
		return input;
	}

	/** An event from that device, which the host hands on with the event. */
	private static <E extends InputEvent> E from(int deviceId, E event)
	{
		((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(deviceId));
		return event;
	}

	private void press(int deviceId, int action, int keyCode)
	{
		// The KeyEvent arguments are: down and event times 0, the action and key code, no repeat
		// or meta state, the device id, and scan code 0.
		activity.dispatchKeyEvent(from(deviceId, new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0)));
	}

	@Test
	public void aPs3PadIsTrackedWhileListed()
	{
		plugIn(8, "USB Keyboard");
		ShadowInputManager input = plugIn(7, PS3);
		assertEquals(Arrays.asList(7, GameControllerInput.CONTROLLER_ID_PS3), Arrays.asList(Natives.await("connected")));
		GameControllerInput pads = GameControllerInput.getInstance();
		// The keyboard was plugged in first, yet only the PS3 pad is counted, so index 0 is device
		// 7 and index 1 gives 0.
		assertEquals(1, pads.getControllerCountJ());
		assertEquals(7, pads.getControllerID(0));
		assertEquals(0, pads.getControllerID(1));
		assertEquals(GameControllerInput.CONTROLLER_ID_PS3, pads.getControllerType(7));
		assertEquals(GameControllerInput.CONTROLLER_ID_UNKNOWN, pads.getControllerType(8));
		assertEquals(GameControllerInput.CONTROLLER_ID_PS3, GameControllerInput.getControllerID());
		assertEquals(GameControllerInput.DEFAULT_CONTROL_SET, GameControllerInput.getActiveControllerSet());

		input.removeInputDevice(7);
		assertEquals(Arrays.asList(7, GameControllerInput.CONTROLLER_ID_PS3), Arrays.asList(Natives.await("disconnected")));
		assertEquals(0, pads.getControllerCountJ());
		// Removing the pad sends a disconnected call and no further connected one.
		assertEquals(Arrays.asList(), Natives.all("connected"));
	}

	@Test
	public void padsAreStillPolledAfterARotation()
	{
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		// The rotation recreates the activity, and a pad plugged in afterwards must still be
		// reported.
		controller.configurationChange(turned);
		idle();
		plugIn(7, PS3);
		assertEquals(Arrays.asList(7, GameControllerInput.CONTROLLER_ID_PS3), Arrays.asList(Natives.await("connected")));
	}

	@Test
	public void ps3KeysAreMappedAndOtherPadsSendRawCodes()
	{
		plugIn(7, PS3);
		plugIn(8, "USB Keyboard");
		press(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
		press(7, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X);
		press(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE);
		press(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		press(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		idle();
		// The PS3 X press goes out as [2, 1] on both down and up, and its MODE key sends nothing.
		// The keyboard's A goes out raw as [0, 29], since KEYCODE_A is 29. VOLUME_UP sends
		// nothing.
		assertEquals(Arrays.asList("[2, 1]", "[0, 29]"), Natives.all("down"));
		assertEquals(Arrays.asList("[2, 1]"), Natives.all("up"));
	}

	@Test
	public void joystickMovesGoOutScaledHistoryFirst()
	{
		plugIn(7, PS3);
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords older = new MotionEvent.PointerCoords();
		older.setAxisValue(MotionEvent.AXIS_X, 0.05f);
		older.setAxisValue(MotionEvent.AXIS_Y, 1f);
		MotionEvent.PointerCoords now = new MotionEvent.PointerCoords();
		now.setAxisValue(MotionEvent.AXIS_X, -0.5f);
		now.setAxisValue(MotionEvent.AXIS_Y, -1f);
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pointer},
				new MotionEvent.PointerCoords[] {older}, 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
		move.addBatch(10, new MotionEvent.PointerCoords[] {now}, 0);
		activity.dispatchGenericMotionEvent(from(7, move));
		idle();
		// The batched history goes first. Older X 0.05 lies inside the flat of 0.1 and becomes
		// 0.0. Older Y 1 on the range -2..2 becomes 0.5. Then current X -0.5 stays -0.5 on -1..1,
		// and current Y -1 becomes -0.5.
		assertEquals(Arrays.asList("[2, 0, 0.0]", "[2, 1, 0.5]", "[2, 0, -0.5]", "[2, 1, -0.5]"), Natives.all("axis"));
	}

	@Test
	public void theOlderPadClassesKeepTheirOwnNumbering()
	{
		plugIn(7, PS3);
		// The com.talrevex class of the same name sends [2, 0] for the same X press that com.utils
		// sends as [2, 1].
		com.talrevex.GameControllerInput.getInstance().dispatchKeyEvent(
				from(7, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 0, 0, 7, 0)));
		idle();
		assertEquals(Arrays.asList("[2, 0]"), Natives.all("down"));
	}
}
