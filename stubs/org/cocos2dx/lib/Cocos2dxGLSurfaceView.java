/*
 * Stand-in for the Cocos2d-x engine's GL view, with only what the project calls. It has no
 * renderer and no GL thread: queued events run in order on the main looper.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View
{
	private static Cocos2dxGLSurfaceView sInstance = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Cocos2dxGLSurfaceView(Context context)
	{
		super(context);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance()
	{
		return sInstance;
	}

	public void queueEvent(Runnable event)
	{
		// Runs on the main thread, unlike GLSurfaceView.queueEvent, which runs events on the
		// render thread.
		mHandler.post(event);
	}
}
