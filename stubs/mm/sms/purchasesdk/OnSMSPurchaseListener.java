// Stand-in for the MM SMS billing SDK's listener (billing service not part of this project).
package mm.sms.purchasesdk;

import java.util.HashMap;

public interface OnSMSPurchaseListener
{
	void onBillingFinish(int code, HashMap info);

	void onInitFinish(int result);
}
