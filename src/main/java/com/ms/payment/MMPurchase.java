/*
 * Payment backend built on an SMS purchase SDK. The constructor reads appid and appkey from the
 * pay info, registers them with the SDK and starts SDK initialisation with an inner listener.
 * onInitFinish marks the backend ready. startPay opens MMPurchaseActivity with the item's mmcode.
 * That activity forwards the billing result back here, where it is reported to the
 * MoshiPaymentListener on the GL thread and m_isInPay is cleared.
 */
package com.ms.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MMPurchase extends MoshiPurchase
{

	private String appid;
	private String appkey;
	private SMSPurchase purchase;
	private SmsPurchaseListener m_smsPaylistener;
	private ProgressDialog m_dlg;
	/**
	 * Becomes true only in onInitFinish; until then isInPay blocks payments.
	 */
	private boolean m_isInit;
	
	
	public MMPurchase(Context context,HashMap<String,String> payInfo,MoshiPaymentListener listener)
	{
		super(context,payInfo,listener);
		this.appid = payInfo.get("appid");
		this.appkey = payInfo.get("appkey");
		m_smsPaylistener = new SmsPurchaseListener();
		this.purchase = SMSPurchase.getInstance();
		try {
			purchase.setAppInfo(appid, appkey);
		} catch (Exception e1) {
			e1.printStackTrace();
		}  

		try
		{
			purchase.smsInit(context, m_smsPaylistener);
			m_isInit = false;
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isInPay()
	{
		// Answers true while initialisation is unfinished, so MoshiPayment.startPay treats the
		// backend as busy and starts nothing. A long toast asks the user to try again later.
		boolean result = true;
		if(!m_isInit)
		{
			Toast.makeText(m_context, "计费插件初始化中，请稍后再试", Toast.LENGTH_LONG).show();
		}
		else
			result = m_isInPay;
		return result;
	}
	
	public OnSMSPurchaseListener getPurchaseListener()
	{
		return m_smsPaylistener;
	}
	@Override
	public void startPay(HashMap<String, String> payItemInfo)
	{
		
		try
		{
			// Set before the order activity opens, and cleared only when a billing result arrives
			// in onBillingFinish.
			m_isInPay = true;
			Intent intent = new Intent();
			intent.putExtra("paycode", payItemInfo.get("mmcode"));
			intent.setClass(m_context, MMPurchaseActivity.class);
			m_context.startActivity(intent);
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	

	
	private class SmsPurchaseListener implements OnSMSPurchaseListener
	{
		@Override
		public void onBillingFinish(final int code,HashMap arg1)
		{
		   // The context given to the constructor must be a Cocos2dxActivity here, or the cast
		   // throws.
		   final Cocos2dxActivity sActivity = (Cocos2dxActivity)m_context;
		   
	       sActivity.runOnGLThread(new Runnable() {
	          public void run() {
	        	  // Only result code 1001 counts as success; every other code is reported as a
	        	  // failure. itemCode and callbackFun are the values stored by
	        	  // MoshiPayment.startPay.
	        	  if(code == 1001){
	        		  m_listener.onBuyProductOK(itemCode,callbackFun);
	        		}else {
	        		  m_listener.onBuyProductFailed(itemCode,callbackFun);
	        	  }
	        	  m_isInPay = false;
	        	}
			});

		}
		
		@Override
		public void onInitFinish(int result)
		{
			m_isInit = true;
		}
	};

}
