/*
 * Each nested shadow replaces one class's native methods with a call to record, which appends the
 * call's name and arguments to one shared list. Tests then take calls out with await, which turns
 * the main looper until a matching call shows, or read what is left with all, and clear empties
 * the list. take removes the first match, so awaiting one name again and again returns its calls
 * in the order they were made.
 */
package com.talrevex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.utils.DropboxFileItem;
import com.utils.DropboxInterface;
import com.utils.GameControllerInput;
import com.utils.HttpGet;
import com.utils.InappPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the calls into the game's native library, which is not part of this project: each
 * shadow stands for one class's native methods.
 */
public final class Natives
{
	/**
	 * Each entry is one call, with its name at element 0 and its arguments after it. Every access
	 * goes through a synchronized static method, so each one holds the Natives class lock.
	 */
	private static final List<Object[]> calls = new ArrayList<Object[]>();

	private static synchronized void record(Object... call)
	{
		calls.add(call);
	}

	static synchronized void clear()
	{
		calls.clear();
	}

	/** The arguments of each named call so far, in order. */
	static synchronized List<String> all(String name)
	{
		List<String> named = new ArrayList<String>();
		for (Object[] call : calls)
			if (call[0].equals(name))
				named.add(Arrays.toString(Arrays.copyOfRange(call, 1, call.length)));
		return named;
	}

	private static synchronized Object[] take(String name)
	{
		for (Object[] call : calls)
			if (call[0].equals(name))
			{
				// remove compares Object[] by identity, so it drops exactly the record found.
				// Returning straight away keeps the for-each loop from going on over the changed
				// list.
				calls.remove(call);
				return Arrays.copyOfRange(call, 1, call.length);
			}
		return null;
	}

	/**
	 * Runs the main looper until the named native call comes, and takes it. It waits up to ten
	 * seconds of real time, counted in turns, since the host's clock stands still here.
	 */
	static Object[] await(String name)
	{
		Object[] args = null;
		// 1000 turns with a 10 ms park each make the ten seconds. The park gives other threads
		// real time to run, idle then runs what is due on the main looper, and only after that is
		// the list searched.
		for (int turn = 0; turn < 1000 && args == null; turn++)
		{
			LockSupport.parkNanos(10_000_000L);
			shadowOf(Looper.getMainLooper()).idle();
			args = take(name);
		}
		// If nothing matches after the last turn, the test fails here with the call's name.
		assertNotNull("no native call " + name, args);
		return args;
	}

	/**
	 * Each gamepad shadow records under a short name such as down or axis and returns true to its
	 * caller.
	 */
	@Implements(GameControllerInput.class)
	public static class Gamepads
	{
		@Implementation
		protected static boolean nativeGamepadButtonDown(int gamepadID, int buttonID) { record("down", gamepadID, buttonID); return true; }

		@Implementation
		protected static boolean nativeGamepadButtonUp(int gamepadID, int buttonID) { record("up", gamepadID, buttonID); return true; }

		@Implementation
		protected static boolean nativeGamepadAxisValueChanged(int gamepadID, int axisID, float value) { record("axis", gamepadID, axisID, value); return true; }

		@Implementation
		protected static boolean nativeGamepadConnected(int gamepadID, int contType) { record("connected", gamepadID, contType); return true; }

		@Implementation
		protected static boolean nativeGamepadDisconnected(int gamepadID, int contType) { record("disconnected", gamepadID, contType); return true; }
	}

	/**
	 * The second GameControllerInput, in this package, records button presses under the same name,
	 * down, so a test cannot tell which class made the call.
	 */
	@Implements(com.talrevex.GameControllerInput.class)
	public static class OldGamepads
	{
		@Implementation
		protected static boolean nativeGamepadButtonDown(int gamepadID, int buttonID) { record("down", gamepadID, buttonID); return true; }
	}

	@Implements(HttpGet.class)
	public static class Downloads
	{
		/**
		 * Downloads and Dropbox both record onFileDownloadFinished, so awaiting that name takes
		 * whichever of the two came first.
		 */
		@Implementation
		protected void onFileDownloadFinished(int id, byte[] data) { record("onFileDownloadFinished", id, data); }
	}

	@Implements(DropboxInterface.class)
	public static class Dropbox
	{
		@Implementation
		protected void onFileDownloadFinished(DropboxFileItem file) { record("onFileDownloadFinished", file); }

		@Implementation
		protected void onLinkedTODBX(int res) { record("onLinkedTODBX", res); }

		@Implementation
		protected void onLogoutFromDBX() { record("onLogoutFromDBX"); }

		@Implementation
		protected void onListFilesCallback(DropboxFileItem[] files, int code) { record("onListFilesCallback", files, code); }

		@Implementation
		protected void onRedirectLinkCallback(String url) { record("onRedirectLinkCallback", url); }

		@Implementation
		protected void onUploadFileCallback(int res) { record("onUploadFileCallback", res); }

		@Implementation
		protected void onExistFileCallback(int res) { record("onExistFileCallback", res); }

		@Implementation
		protected void onFilesUpdated() { record("onFilesUpdated"); }
	}

	@Implements(InappPurchase.class)
	public static class Purchases
	{
		@Implementation
		protected void OnItemListCb(String[] keys, String[] prices) { record("OnItemListCb", keys, prices); }

		@Implementation
		protected void PurchaseCompleteCallback(String pid) { record("PurchaseCompleteCallback", pid); }

		@Implementation
		protected void PurchaseFailedCallback(int code) { record("PurchaseFailedCallback", code); }

		@Implementation
		protected void RestoreCompleteCallback() { record("RestoreCompleteCallback"); }
	}
}
