/*
 * Checks that the activity field inherited from GameTest is the very instance that the cocos2d-x
 * base and each helper singleton hold, and that the game's assets can be read.
 */
package com.talrevex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.talrevex.utils.AppRater;
import com.talrevex.utils.ChartBoost;
import com.talrevex.utils.DeviceAndSystem;
import com.talrevex.utils.GameCircleInterface;
import com.utils.DropboxInterface;
import com.utils.GameControllerInput;
import com.utils.InappPurchase;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;

/** The start; the README's start command runs it with the helpers' logs on stdout. */
public class StartTest extends GameTest
{
	@Test
	public void startHandsEveryHelperTheActivity() throws Exception
	{
		assertSame(activity, Cocos2dxActivity.getActivity());
		assertSame(activity, GameControllerInput.getInstance().activity);
		assertSame(activity, DeviceAndSystem.activity);
		assertSame(activity, AppRater.getInstance().activity);
		assertSame(activity, ChartBoost.getInstance().activity);
		assertSame(activity, GameCircleInterface.getInstance().activity);
		assertSame(activity, DropboxInterface.getInstance().activity);
		assertNotNull(InappPurchase.getInstance());
		// open throws IOException if music.wav is not in the assets, and the throws clause lets
		// that fail the test.
		assertNotNull(FileHelper.getInstance().getAssets().open("music.wav"));
	}
}
