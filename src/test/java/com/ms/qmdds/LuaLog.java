/*
 * Reads Robolectric's shadow log to see what the bridge passed to Lua, and waits for posted work
 * by idling the main looper.
 */
package com.ms.qmdds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.shadows.ShadowLog;

/** What Lua received (the bridge stand-in's log), and a bounded wait on the paused main looper. */
public final class LuaLog
{
	public static List<String> received(int luaFunc)
	{
		// Bridge calls are logged as "call", id, value; stripping that prefix leaves just the
		// value.
		return logged(Cocos2dxLuaJavaBridge.TAG, "call " + luaFunc + " ");
	}

	public static List<String> logged(String tag, String prefix)
	{
		List<String> out = new ArrayList<String>();
		// Only DEBUG items count, and the prefix is cut off each message returned.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.type == Log.DEBUG && item.msg.startsWith(prefix))
				out.add(item.msg.substring(prefix.length()));
		return out;
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Five seconds, after which the assertion fails with "timed out"; the check runs once more
		// past the deadline.
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
