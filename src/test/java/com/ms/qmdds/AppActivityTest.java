package com.ms.qmdds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ms.payment.MoshiPayment;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
	/** The start: pay info read from the shipped asset, and the MM channel ready once the SDK reports init. */
	@Test
	public void startLoadsPayInfoAndReadiesTheChannel() throws Exception
	{
		Robolectric.buildActivity(AppActivity.class).setup();

		assertEquals("300008812345", MoshiPayment.getPayInfo().get("appid"));
		assertEquals("6A1F0C2B9D3E4F58", MoshiPayment.getPayInfo().get("appkey"));
		HashMap<String, HashMap<String, String>> items = MoshiPayment.getPayItemInfo();
		assertEquals(3, items.size());
		assertEquals("30000881234502", items.get("2").get("mmcode"));
		assertEquals("600", items.get("2").get("price"));
		assertFalse(items.containsKey(""));

		LuaLog.waitFor(() -> !MoshiPayment.getPurchase().isInPay());
	}
}
