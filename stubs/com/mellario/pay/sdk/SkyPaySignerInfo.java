// Stand-in for the Sky pay SDK's order signer info (billing service not part of this project): it
// only holds the order's fields under their order-info names; the password is kept, never sent.
package com.mellario.pay.sdk;

import java.util.LinkedHashMap;

public class SkyPaySignerInfo
{
	final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
	String merchantPasswd;

	public void setMerchantPasswd(String value) { merchantPasswd = value; }
	public void setMerchantId(String value) { fields.put("merchantId", value); }
	public void setAppId(String value) { fields.put("appId", value); }
	public void setAppName(String value) { fields.put("appName", value); }
	public void setAppVersion(String value) { fields.put("appVersion", value); }
	public void setPayType(String value) { fields.put("payType", value); }
	public void setPrice(String value) { fields.put("price", value); }
	public void setOrderId(String value) { fields.put("orderId", value); }
}
