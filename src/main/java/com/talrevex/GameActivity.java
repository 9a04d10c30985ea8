/*
 * Runs the game on a Cocos2d-x activity. onCreate gives each helper singleton this activity, and
 * the later callbacks reach those same objects through getInstance, so they rely on onCreate
 * having run first. On start and resume the superclass runs first and the helpers follow. On
 * pause, stop and destroy the helpers run first and the superclass call comes last. Back presses,
 * key events and generic motion events go to the helpers first, and Cocos2dxActivity gets only
 * what they leave unhandled.
 */
package com.talrevex;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talrevex.utils.AppRater;
import com.talrevex.utils.ChartBoost;
import com.talrevex.utils.DeviceAndSystem;
import com.talrevex.utils.GameCircleInterface;
import com.utils.DropboxInterface;
import com.utils.GameControllerInput;
import com.utils.InappPurchase;
import com.utils.InputDeviceState;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It hands every helper its activity or context, and passes on the
 * lifecycle, key and motion events, back presses and activity results. Gamepads go through the
 * com.utils classes.
 */
public class GameActivity extends Cocos2dxActivity
{
	/**
	 * The game's Chartboost account; the first commit does not hold its values.
	 */
	private static final String CHARTBOOST_APP_ID = "";
	private static final String CHARTBOOST_APP_SIGNATURE = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FileHelper.getInstance().setContext(this);
		AudioHelper.getInstance().setContext(this);
		InputDeviceState.setContext(this);
		GameControllerInput.getInstance().init(this);
		DeviceAndSystem.getInstance().Init(this);
		AppRater.getInstance().init(this, getTitle().toString());
		AppRater.getInstance().appLaunched("market://details?id=" + getPackageName());
		ChartBoost.getInstance().init(this, CHARTBOOST_APP_ID, CHARTBOOST_APP_SIGNATURE);
		DropboxInterface.getInstance().init(this);
		// The new object is not kept here. onStart and onResume reach it only through
		// InappPurchase.getInstance().
		new InappPurchase(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		DeviceAndSystem.getInstance().onStart();
		ChartBoost.getInstance().onStart();
		DropboxInterface.getInstance().onStart();
		InappPurchase.getInstance().onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AudioHelper.getInstance().onResume();
		// GameCircle is set up on every resume rather than once in onCreate, because onPause
		// releases the client. GameCircleTest checks that it is initialised again after a pause
		// and resume.
		GameCircleInterface.getInstance().init(this);
		DropboxInterface.getInstance().onResume();
		InappPurchase.getInstance().onResume();
	}

	@Override
	protected void onPause()
	{
		AudioHelper.getInstance().onPause();
		GameCircleInterface.getInstance().onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		DeviceAndSystem.getInstance().onStop();
		ChartBoost.getInstance().onStop();
		DropboxInterface.getInstance().onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		ChartBoost.getInstance().onDestroy();
		DropboxInterface.getInstance().onDestroy();
		GameControllerInput.getInstance().destroy();
		// The helpers are torn down before the superclass, while the activity they were given
		// still exists.
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// An open ad takes the press first.
		if (!ChartBoost.getInstance().onBackPressed())
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on, whatever its request code. This is how the Dropbox link
		// screen's result gets back to DropboxInterface.
		DropboxInterface.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The || stops early: once the gamepad handler returns true, the superclass never sees the
		// event.
		return GameControllerInput.getInstance().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		return GameControllerInput.getInstance().dispatchGenericMotionEvent(event) || super.dispatchGenericMotionEvent(event);
	}
}
