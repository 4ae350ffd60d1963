/*
 * Payment listener that reports each purchase result to a Lua callback as the string
 * "success,<itemCode>" or "failed,<itemCode>".
 */
package com.ms.payment;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MoshiPaymentNativeListener extends MoshiPaymentListener
{

	public final static int PAY_RESULT_FAILED = 0;
	public final static int PAY_RESULT_SUCCESS = 1;
	@Override
	public void onBuyProductOK(String itemCode,int callback)
	{
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,"success,"+itemCode);
	}

	@Override	
	public void onBuyProductFailed(String itemCode,int callback)
	{
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,"failed,"+itemCode);
	}

}
