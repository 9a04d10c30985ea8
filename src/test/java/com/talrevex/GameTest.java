/*
 * Base for every test. Before each test it clears the helpers' singleton fields, builds
 * GameActivity through Robolectric's setup (create, start, resume) and runs the main looper. After
 * each test it takes the activity through pause, stop and destroy. The Config puts the Natives
 * shadows for gamepads, downloads, Dropbox and purchases on every subclass.
 */
package com.talrevex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.talrevex.utils.AppRater;
import com.talrevex.utils.ChartBoost;
import com.talrevex.utils.DeviceAndSystem;
import com.talrevex.utils.GameCircleInterface;
import com.utils.DropboxInterface;
import com.utils.GameControllerInput;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the game as the host launches it, with fresh helpers, and stops it after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.Gamepads.class, Natives.OldGamepads.class, Natives.Downloads.class,
		Natives.Dropbox.class, Natives.Purchases.class})
public abstract class GameTest
{
	protected ActivityController<GameActivity> controller;
	protected GameActivity activity;

	@Before
	public void startGame()
	{
		// the helpers are singletons, and the host keeps statics from test to test
		ReflectionHelpers.setStaticField(AudioHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(GameControllerInput.class, "_instance", null);
		ReflectionHelpers.setStaticField(DeviceAndSystem.class, "instance", null);
		ReflectionHelpers.setStaticField(AppRater.class, "_instance", null);
		ReflectionHelpers.setStaticField(ChartBoost.class, "_instance", null);
		// The SDK's own Chartboost singleton is cleared too, not only the ChartBoost wrapper
		// around it.
		ReflectionHelpers.setStaticField(Chartboost.class, "sInstance", null);
		ReflectionHelpers.setStaticField(GameCircleInterface.class, "_instance", null);
		ReflectionHelpers.setStaticField(DropboxInterface.class, "_instance", null);
		// Natives is cleared before setup, so the callbacks made while the activity starts belong
		// to the test that follows.
		Natives.clear();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void stopGame()
	{
		controller.pause().stop().destroy();
	}

	protected static void idle()
	{
		// Runs only the tasks that are due now. Time itself moves through idleFor, as in
		// AppRaterTest.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A local server whose connection drops after the first 3 bytes of the body, for the two
	 * requests that a download makes (its length, then its body).
	 */
	protected static ServerSocket dropsPartway() throws IOException
	{
		// Port 0 picks any free port, and the socket listens on loopback only with a backlog of 2.
		ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Serves exactly two connections. Once the socket is closed, accept throws and the
			// thread ends.
			for (int i = 0; i < 2; i++)
				try (Socket client = server.accept())
				{
					InputStream request = client.getInputStream();
					int b, last = 0;
					while ((b = request.read()) >= 0 && (last = last << 8 | b) != 0x0d0a0d0a);
					// Sends one 3-byte chunk, abc, and no final zero-length chunk. Closing the
					// socket then leaves the body unfinished.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n".getBytes());
				}
				catch (IOException closed)
				{
					return;
				}
		}).start();
		return server;
	}
}
