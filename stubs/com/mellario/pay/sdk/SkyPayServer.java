// Stand-in for the Sky pay SDK (billing service not part of this project): nothing is charged. Each
// order is logged under the tag "SkyPayServer" and answered, later, with a what=1000 message to the
// handler given to init: unpaid, unless a test calls setAnswer.
package com.mellario.pay.sdk;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.util.Map;

public class SkyPayServer
{
	public static final String TAG = "SkyPayServer";
	public static final String ANSWER_UNPAID = "msg_code=100&pay_status=101&pay_price=0";

	private static SkyPayServer instance;
	private Handler handler;
	private String answer = ANSWER_UNPAID;

	public static synchronized SkyPayServer getInstance()
	{
		if (instance == null)
			instance = new SkyPayServer();
		return instance;
	}

	/** For tests only: the program never calls this. */
	public void setAnswer(String result)
	{
		answer = result;
	}

	public void init(Handler payHandler)
	{
		handler = payHandler;
	}

	public void setmPayStatus(int status)
	{
	}

	public String getSignOrderString(SkyPaySignerInfo info)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> field : info.fields.entrySet())
		{
			if (sb.length() > 0)
				sb.append('&');
			sb.append(field.getKey()).append('=').append(field.getValue());
		}
		return sb.toString();
	}

	public int startActivityAndPay(Activity activity, String orderInfo)
	{
		Log.d(TAG, "order " + orderInfo);
		handler.obtainMessage(1000, answer).sendToTarget();
		return 0;
	}
}
