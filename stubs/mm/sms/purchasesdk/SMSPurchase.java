// Stand-in for the MM SMS billing SDK: no SMS is sent and nothing is charged. Init and orders are
// answered later on the main thread; an order is answered unpaid unless a test calls setAnswerPaid.
package mm.sms.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class SMSPurchase
{
	public static final String TAG = "SMSPurchase";
	public static final int BILLING_PAID = 1001;
	public static final int BILLING_UNPAID = 1201;
	public static final int INIT_OK = 100;

	private static SMSPurchase instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean answerPaid;

	public static synchronized SMSPurchase getInstance()
	{
		if (instance == null)
			instance = new SMSPurchase();
		return instance;
	}

	/** For tests only: the program never calls this. */
	public void setAnswerPaid(boolean paid)
	{
		answerPaid = paid;
	}

	public void setAppInfo(String appId, String appKey)
	{
		Log.d(TAG, "appinfo " + appId + " " + appKey);
	}

	public void smsInit(Context context, final OnSMSPurchaseListener listener)
	{
		handler.post(new Runnable() {
			public void run() {
				listener.onInitFinish(INIT_OK);
			}
		});
	}

	public void smsOrder(Context context, final String payCode, final OnSMSPurchaseListener listener)
	{
		Log.d(TAG, "order " + payCode);
		final int code = answerPaid ? BILLING_PAID : BILLING_UNPAID;
		handler.post(new Runnable() {
			public void run() {
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("Paycode", payCode);
				listener.onBillingFinish(code, info);
			}
		});
	}
}
