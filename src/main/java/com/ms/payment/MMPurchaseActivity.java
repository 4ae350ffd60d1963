/*
 * Short-lived activity that places one SMS order for the "paycode" intent extra. When billing
 * finishes, its listener passes the result to the current MMPurchase's listener and closes the
 * activity. A Back key press is swallowed, so the user cannot leave the screen that way while the
 * order runs.
 */
package com.ms.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

public class MMPurchaseActivity extends Activity {



	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		String paycode = getIntent().getStringExtra("paycode");
		SMSPurchase.getInstance().smsOrder(this, paycode, new SmsPurchaseListener());
	}

	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;  
    } 
	private class SmsPurchaseListener implements OnSMSPurchaseListener
	{

		@Override
		public void onBillingFinish(final int code,HashMap arg1)
		{
			// Assumes the backend held by MoshiPayment is an MMPurchase; the cast throws
			// otherwise.
			MMPurchase mmPur = (MMPurchase)MoshiPayment.getPurchase();
			mmPur.getPurchaseListener().onBillingFinish(code, arg1);
			MMPurchaseActivity.this.finish();
		}
		
		@Override
		public void onInitFinish(int result)
		{

		}
	};
}
