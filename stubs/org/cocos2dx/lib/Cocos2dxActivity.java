// Stand-in for the cocos2d-x engine's activity: the engine is not part of this project. There is no
// GL thread here, so work meant for it is posted to the main thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity
{
	private final Handler glHandler = new Handler(Looper.getMainLooper());

	public void runOnGLThread(Runnable runnable)
	{
		// cocos2d-x queues this on its GL surface view's render thread; here it waits for the main
		// looper to run it.
		glHandler.post(runnable);
	}
}
