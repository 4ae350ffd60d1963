/*
 * Reports a successful purchase when its dialog button is clicked: it posts a call to the
 * purchase's listener onto the GL thread, then clears m_isInPay so startPay accepts a new request.
 */
package com.ms.payment;

import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

class SuccessClickListener implements DialogInterface.OnClickListener
{
	final MoshiToSkyPurchase purchase;
	final Cocos2dxActivity activity;
	SuccessClickListener(final MoshiToSkyPurchase p, final Cocos2dxActivity c)
	{
		purchase = p;
		activity = c;
	}
	public void onClick(DialogInterface dialog, int which)
	{
		activity.runOnGLThread(new Runnable()
		{
			public void run()
			{
				purchase.m_listener.onBuyProductOK(purchase.itemCode, purchase.callbackFun);
				purchase.m_isInPay = false;
			}
		});
	}
};
