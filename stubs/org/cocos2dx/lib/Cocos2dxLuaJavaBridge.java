// Stand-in for the cocos2d-x Lua-Java bridge: there is no Lua VM here. Each call is logged under the
// tag "LuaJavaBridge" with the function id (and the value), which is how runs and tests see what Lua
// received.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge
{
	public static final String TAG = "LuaJavaBridge";

	public static int retainLuaFunction(int luaFunctionId)
	{
		Log.d(TAG, "retain " + luaFunctionId);
		return luaFunctionId;
	}

	public static int releaseLuaFunction(int luaFunctionId)
	{
		Log.d(TAG, "release " + luaFunctionId);
		return luaFunctionId;
	}

	public static int callLuaFunctionWithString(int luaFunctionId, String value)
	{
		// Only logs and returns 0, whereas cocos2d-x's native method runs the Lua function with
		// the string.
		Log.d(TAG, "call " + luaFunctionId + " " + value);
		return 0;
	}
}
