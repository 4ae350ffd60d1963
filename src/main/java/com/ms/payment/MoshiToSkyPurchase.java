/*
 * Drives one purchase at a time through SkyPayServer. startPay checks and sets the shared
 * m_isInPay flag, then on the UI thread puts the app values and the item's price, description and
 * paycode into an Intent that opens MoshiToSkyPurchaseActivity. PayHandler, registered at
 * construction, parses the result, reports success or failure to m_listener on the GL thread, and
 * broadcasts EXIT_ACTION to close the pay activity. m_isInPay is cleared only inside those
 * GL-thread callbacks.
 */
package com.ms.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.mellario.pay.sdk.SkyPayServer;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MoshiToSkyPurchase extends MoshiPurchase
{
	private HashMap<String, String> m_payItemInfo;

	private static final int MESSAGE_SHOWDLG = 0; // 显示充值界面消息

	private static final String merchantid = "YOUR_MERCHANT_ID";
	private static final String merchantpasswd = "YOUR_MERCHANT_PASSWD";
	private static final String systemid = "300024";

	private String appid;
	private String appname;
	private String channelid;
	private String appversion;
	private String gametype;
	
	private String paypointnum;  
	
	
	public MoshiToSkyPurchase(Context context, HashMap<String, String> paymentParam,MoshiPaymentListener payListener) 
	{
		super(context, paymentParam, payListener);
		appid = paymentParam.get("appid");
		appname = paymentParam.get("appname");
		channelid = paymentParam.get("channelid");
		appversion = paymentParam.get("appversion");
		gametype = paymentParam.get("gametype");
		init();
	}

	/**
	 * 初始化sky支付
	 */
	private void init()
	{
		// 设定SKY支付的请求处理handler
		SkyPayServer.getInstance().init(new PayHandler());
	}

	/** 
	 * 开始充值（启动支付界面）
	 */
	@Override
	public void startPay(final HashMap<String, String> pPayItemInfo)
	{
		//已经在充值中，返回
		if(m_isInPay)
		{
			return;
		}
		// Set before the UI-thread hop, so a second call that arrives meanwhile is dropped by the
		// check above. It stays set until a listener callback clears it.
		m_isInPay = true;
		
		((Cocos2dxActivity)m_context).runOnUiThread(new Runnable()
		{
			public void run()
			{
				MoshiToSkyPurchase.this.startRealPay(pPayItemInfo);				
			}
		});
	}

	/** 
	 * 开始充值（启动支付界面）
	 */
	public void startRealPay(HashMap<String, String> pPayItemInfo)
	{
		// These extra keys are lowercase and must match the getStringExtra keys in
		// MoshiToSkyPurchaseActivity.onCreate; the item's paycode is renamed paypointnum on the
		// way.
		Intent intent = new Intent();
		intent.putExtra("appid", appid);
		intent.putExtra("appname", appname);
		intent.putExtra("merchantid", merchantid);
		intent.putExtra("merchantpasswd", merchantpasswd);
		intent.putExtra("systemid", systemid);
		intent.putExtra("channelid", channelid);
		intent.putExtra("appversion", appversion);
		intent.putExtra("gametype", gametype);
		intent.putExtra("price", pPayItemInfo.get("price"));
		intent.putExtra("orderDesc", pPayItemInfo.get("orderDesc"));
		intent.putExtra("paypointnum", pPayItemInfo.get("paycode"));
		intent.setClass(m_context, MoshiToSkyPurchaseActivity.class);
		m_context.startActivity(intent);
	}
	
	/**
	 * Receives pay results from SkyPayServer. Only messages whose what is 1000 are handled; their
	 * obj is a string of key=value pairs joined by &.
	 */
	private class PayHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			boolean readyToExit = false;
			super.handleMessage(msg);

			SkyPayServer.getInstance().setmPayStatus(0);
			if (msg.what == 1000)
			{
				String result = (String) msg.obj;
				Map<String, String> resultParams = new HashMap<String, String>();
				// Splitting on both & and = flattens the pairs into alternating keys and values,
				// so msg_code=100&pay_status=102&pay_price=5 becomes six tokens, mapped as
				// msg_code to 100, pay_status to 102 and pay_price to 5. Every key needs a value,
				// or pairs[i + 1] runs past the array.
				String[] pairs = result.split("&|=");
				for (int i = 0; i < pairs.length; i += 2)
				{
					resultParams.put(pairs[i], pairs[i + 1]);
				}

				/***********************
				 *** sky支付结果通知消息的msg_code
				 *** 100是支付成功，非100说明sky支付出错
				 *********************/
				if (Integer.parseInt(resultParams.get("msg_code")) == 100)
				{
					Integer payStatus = null; // 支付状态（成功、失败、取消）
					Integer pay_price = null; // 计费（扣费）点数

					if (resultParams.get("pay_status") != null)
					{
						payStatus = Integer.parseInt(resultParams.get("pay_status"));
						pay_price = Integer.parseInt(resultParams.get("pay_price"));
						
						// Success needs pay_status 102 and a positive pay_price. Status 102 with
						// price 0, or any other status, is reported as a failure.
						if(payStatus == 102 && pay_price > 0)
						{
							((Cocos2dxActivity)m_context).runOnGLThread(new Runnable() 
							{
								public void run()
								{
									m_listener.onBuyProductOK(itemCode, callbackFun);
									m_isInPay = false;
								}
							});
						}
						else
						{
							((Cocos2dxActivity)m_context).runOnGLThread(new Runnable() 
							{
								public void run()
								{
									m_listener.onBuyProductFailed(itemCode, callbackFun);
									m_isInPay = false;
								}
							});
						}

						// Only statuses 0, 101 and 102 close the pay screen; for any other status
						// the failure is reported but the activity stays open.
						if (payStatus == 0 || payStatus == 102 || payStatus == 101)
						{
							readyToExit = true;
						}
					}
					else
					{
						// When pay_status is missing, the screen is closed but no listener call is
						// posted, so m_isInPay is left unchanged.
						readyToExit = true;
					}
					// 关闭支付界面
					if (readyToExit)
					{
						Intent intent = new Intent(MoshiToSkyPurchaseActivity.EXIT_ACTION);
						m_context.sendBroadcast(intent);
					}
				}
				else
				{
					((Cocos2dxActivity)m_context).runOnGLThread(new Runnable() 
					{
						public void run()
						{
							// Any msg_code other than 100 counts as a failure and always closes
							// the pay screen.
							m_listener.onBuyProductFailed(itemCode, callbackFun);
							m_isInPay = false;
						}
					});
					Integer error_code = Integer.parseInt(resultParams.get("error_code"));
					Intent intent = new Intent(MoshiToSkyPurchaseActivity.EXIT_ACTION);
					m_context.sendBroadcast(intent);
				}
			}
		}
	}	
}
