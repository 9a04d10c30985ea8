/*
 * Checks GameCircleInterface's client lifecycle. GameActivity's onResume leaves the client
 * initialised, onPause releases it, and the next resume initialises it again once the looper has
 * run.
 */
package com.talrevex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.talrevex.utils.GameCircleInterface;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GameCircleTest extends GameTest
{
	@Test
	public void aReadyClientIsReleasedOnPauseAndInitialisedAgainOnResume()
	{
		assertTrue(GameCircleInterface.getInstance().isGameCircleSupported());
		assertTrue(AmazonGamesClient.isInitialized());
		controller.pause();
		assertFalse(AmazonGamesClient.isInitialized());
		controller.resume();
		idle();
		assertTrue(AmazonGamesClient.isInitialized());
	}

	@Test
	public void aServiceThatIsNotReadyMarksGameCircleUnsupported()
	{
		// The private callback is called directly with CANNOT_AUTHORIZE, and after that GameCircle
		// reports itself unsupported.
		AmazonGamesCallback callback = ReflectionHelpers.getField(GameCircleInterface.getInstance(), "agsGameCallback");
		callback.onServiceNotReady(AmazonGamesStatus.CANNOT_AUTHORIZE);
		assertFalse(GameCircleInterface.getInstance().isGameCircleSupported());
	}
}
