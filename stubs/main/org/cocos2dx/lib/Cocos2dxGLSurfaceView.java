/*
 * Stand-in for the Cocos2d-x engine's GL view, which no package registry serves. It holds only what
 * the app's code calls: the constructor, which makes the new view the instance, getInstance() and
 * queueEvent(Runnable). Queued events run later on the main looper, in the order queued, where the
 * engine would run them on its GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
	private final Handler mGLThread = new Handler(Looper.getMainLooper());

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mCocos2dxGLSurfaceView = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return mCocos2dxGLSurfaceView;
	}

	@Override
	public void queueEvent(Runnable event) {
		mGLThread.post(event);
	}
}
