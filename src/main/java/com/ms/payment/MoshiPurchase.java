/*
 * Base for payment backends. It holds the context, the result listener and the busy flag, plus the
 * item code and Lua callback id that MoshiPayment sets before calling startPay. The lifecycle
 * hooks do nothing unless a subclass overrides them.
 */
package com.ms.payment;

import android.content.Context;

import java.util.HashMap;

public abstract class MoshiPurchase
{
	protected Context m_context;
	protected  MoshiPaymentListener m_listener;
	protected boolean m_isInPay;
	protected String itemCode;
	protected int callbackFun;
	public MoshiPurchase(Context context,HashMap<String,String> payInfo,MoshiPaymentListener listener)
	{
		m_context = context;
		m_listener = listener;
		m_isInPay = false;
	}
	public void onPause()
	{
		
	}
	public void onResume()
	{
		
	}
	public void onDestroy()
	{
		
	}
	
	public boolean isInPay()
	{
		return m_isInPay;
	}
	public abstract void startPay(HashMap<String,String> payItemInfo);
}
