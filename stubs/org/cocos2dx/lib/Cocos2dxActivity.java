/*
 * Stand-in for the Cocos2d-x engine's activity, with only what the project calls. It draws
 * nothing: it keeps itself for getActivity() and sets a Cocos2dxGLSurfaceView as its content,
 * whose queue stands in for the GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity
{
	private static Cocos2dxActivity sActivity = null;
	private Cocos2dxGLSurfaceView mGLSurfaceView = null;

	public static Cocos2dxActivity getActivity()
	{
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sActivity = this;
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		// This view draws nothing, unlike the engine's, which renders the game.
		setContentView(mGLSurfaceView);
	}

	public void runOnGLThread(Runnable runnable)
	{
		mGLSurfaceView.queueEvent(runnable);
	}
}
