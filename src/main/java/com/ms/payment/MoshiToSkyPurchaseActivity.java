/*
 * Hosts the payment screen for one order. onCreate reads the values MoshiToSkyPurchase put into
 * the launching Intent and builds a signed order through SkyPaySignerInfo and getSignOrderString.
 * It appends the remaining order fields as key=value pairs joined by &, then passes the string to
 * startActivityAndPay. The activity stays up until an EXIT_ACTION broadcast from the purchase's
 * result handler finishes it, or until the SDK returns 2. Back is swallowed, so the screen closes
 * only through those paths.
 */
package com.ms.payment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mellario.pay.sdk.SkyPayServer;
import com.mellario.pay.sdk.SkyPaySignerInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*********
 * Activity 提供支付入口,显示sky的支付界面
 *********/
public class MoshiToSkyPurchaseActivity extends Activity
{

	private static final String CLASS_NAME = "[MoshiToSkyPurchaseActivity]";
	/**
	 * Shared with MoshiToSkyPurchase, which broadcasts this action once a result arrives; the
	 * receiver below finishes this activity when it sees it.
	 */
	public static final String EXIT_ACTION = "exit_ation";

	private SkyPayServer mSkyPayServer = null;

	/**
	 * Keys used as field names in the order string passed to startActivityAndPay; only some of
	 * them are used here.
	 */
	public static final String ORDER_INFO_APP_NAME = "appName";
	public static final String ORDER_INFO_APP_VER = "appVersion";
	public static final String ORDER_INFO_TEST_ENV = "testEnvironment";
	public static final String ORDER_INFO_NOTIFY_ADDRESS = "notifyAddress";
	public static final String ORDER_INFO_APP_ID = "appId";
	public static final String ORDER_INFO_SKY_ID = "skyId";
	public static final String ORDER_INFO_TOKEN = "token";
	public static final String ORDER_INFO_PAY_METHOD = "payMethod";
	public static final String ORDER_INFO_SYSTEMID = "systemId";
	public static final String ORDER_INFO_CHANNEL_ID = "channelId";
	public static final String ORDER_INFO_GAME_TYPE = "gameType";
	public static final String ORDER_INFO_PORTAL_ID = "portalId";

	public static final String ORDER_INFO_PAY_USEAPPUI = "useAppUI";
	public static final String ORDER_INFO_PAY_POINT_NUM = "payPointNum";

	public static final String ORDER_INFO_PAY_TYPE = "payType";
	public static final String ORDER_INFO_PRODUCT_NAME = "productName";
	public static final String ORDER_INFO_PRICE = "price";
	public static final String ORDER_INFO_ORDER_ID = "orderId";
	public static final String ORDER_INFO_RESERVED1 = "reserved1";
	public static final String ORDER_INFO_RESERVED2 = "reserved2";
	public static final String ORDER_INFO_RESERVED3 = "reserved3";

	public static final String ORDER_INFO_MERCHANT_ID = "merchantId";
	public static final String ORDER_INFO_MERCHANT_SIGN = "merchantSign";

	public static final String ORDER_INFO_ORDER_DESC = "orderDesc";

	public static final String ORDER_INFO_INSTANCE_ID = "instanceID";

	public static final String ORDER_INFO_CARD_TYPE_INDEX = "cardTypeIndex";

	private ExitBroadcastReceiver mExitBroadcastReceiver = null;

	// 处理退出Activity的广播
	private class ExitBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	}

	/**
	 * Called from onCreate and paired with unregisterReceiver in onDestroy. The receiver is held
	 * in a field so the same instance can be unregistered.
	 */
	private void registerExitBroadcastReceiver()
	{
		mExitBroadcastReceiver = new ExitBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(EXIT_ACTION);
		registerReceiver(mExitBroadcastReceiver, intentFilter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.i("skypay", CLASS_NAME + "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getRequestedOrientation();

		registerExitBroadcastReceiver();

		String token = getIntent().getStringExtra(ORDER_INFO_TOKEN);
		String cardTypeIndex = getIntent().getStringExtra(ORDER_INFO_CARD_TYPE_INDEX);
		String channelid = getIntent().getStringExtra("channelid");
		
		mSkyPayServer = SkyPayServer.getInstance();

		String appid = getIntent().getStringExtra("appid");
		String appname = getIntent().getStringExtra("appname");
		String gametype = getIntent().getStringExtra("gametype");
		String appversion = getIntent().getStringExtra("appversion");
		String merchantid = getIntent().getStringExtra("merchantid");
		String merchantpasswd = getIntent().getStringExtra("merchantpasswd");
		String systemid = getIntent().getStringExtra("systemid");
		String price = getIntent().getStringExtra("price");
		String orderDesc = getIntent().getStringExtra("orderDesc");
		String paypointnum = getIntent().getStringExtra("paypointnum");
		
		//设置 支付订单号orderId（重要）
		String orderId = SystemClock.elapsedRealtime() + "";
		/********************************
		 * 测试用
		 *****************************/
		boolean testMode = Boolean.parseBoolean("false");
		if (testMode)
		{
			//测试用商户密码和商户号
			merchantpasswd = "TEST_MERCHANT_PASSWD";
			merchantid = "TEST_MERCHANT_ID";
		}

		String notifyAddress = "http://203.0.113.10:10019";
		try
		{
			//编码格式
			URLEncoder.encode(notifyAddress, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		// The signer carries merchant and app identity plus price, pay type and order id, and
		// getSignOrderString turns it into the signed part of the order string.
		SkyPaySignerInfo signerInfo = new SkyPaySignerInfo();
		signerInfo.setMerchantPasswd(merchantpasswd); //设置商户密码
		signerInfo.setMerchantId(merchantid); //设置商户号
		signerInfo.setAppId(appid); //设置应用Id
		signerInfo.setAppName(appname);//设置应用名称
		signerInfo.setAppVersion(appversion); //设置应用的版本号
		// paypointnum comes from the item's paycode and must be a decimal integer, or parseInt
		// throws and onCreate fails. Point 15 selects pay type 0, and every other point selects
		// type 1.
		int paypoint = Integer.parseInt(paypointnum);
		if(paypoint == 15)
			signerInfo.setPayType("0"); //支付类型
		else
			signerInfo.setPayType("1");
		signerInfo.setPrice(price); //价格
		signerInfo.setOrderId(orderId); //支付订单号orderId（重要）
		//生产签名串。
		String signOrderInfo = mSkyPayServer.getSignOrderString(signerInfo);

		Log.i("log.i", "signOrderInfo:" + signOrderInfo);

		// Built as
		// payMethod=sms&systemId=<systemid>&channelId=<channelid>&payPointNum=<paypointnum>&gameType=<gametype>&useAppUI=true&<signed
		// string>. Values are concatenated as they are, so a null extra becomes the text null.
		String params = (ORDER_INFO_PAY_METHOD + "=sms") + "&" + ORDER_INFO_SYSTEMID + "=" + systemid + "&"
				+ ORDER_INFO_CHANNEL_ID + "=" + channelid + "&" + ORDER_INFO_PAY_POINT_NUM + "=" + paypointnum + "&"
				+ ORDER_INFO_GAME_TYPE + "=" + gametype + "&" + ORDER_INFO_PAY_USEAPPUI + "=" + true + "&" + signOrderInfo;

		//扩展参数加入订单描述
		params += "&" + ORDER_INFO_ORDER_DESC + "=" + orderDesc;

		// channelId is already in params above, so a non-null channel appears twice in the string.
		if (channelid != null)
		{
			Log.v(CLASS_NAME, "channelId->" + channelid);
			params += "&" + ORDER_INFO_CHANNEL_ID + "=" + channelid;
		}

		// 调用SDK支付接口
		Log.d(CLASS_NAME, "orderInfo =" + params);
		// Only a result of 2 is acted on: it shows a toast and finishes this activity. Any other
		// result leaves the activity open to wait for EXIT_ACTION.
		int payResult = mSkyPayServer.startActivityAndPay(this, params);
		if (payResult != 0)
		{

			if (2 == payResult)
			{
				Toast.makeText(this, "", Toast.LENGTH_LONG).show();
				finish();
			}

		}

	}

	@Override
	protected void onDestroy()
	{
		// Must match the registration in onCreate. Unregistering a receiver that was never
		// registered throws, so that registration has to stay unconditional.
		unregisterReceiver(mExitBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i("skypay", CLASS_NAME + "onKeyDown keyCode:" + keyCode);
		// Back is consumed and never passed to super, so the user can't leave the pay screen with
		// it; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.i("skypay", CLASS_NAME + "onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
