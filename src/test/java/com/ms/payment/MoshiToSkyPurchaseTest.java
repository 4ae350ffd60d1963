/*
 * Builds the Sky channel by hand on a started game, sets its item and callback, and runs one order
 * through MoshiToSkyPurchaseActivity. It then checks both what Lua receives and the order string
 * the SDK logged.
 */
package com.ms.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mellario.pay.sdk.SkyPayServer;
import com.ms.qmdds.AppActivity;
import com.ms.qmdds.LuaLog;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Sky channel of another version, run by its own caller: MoshiPayment.init never builds it. */
@RunWith(RobolectricTestRunner.class)
public class MoshiToSkyPurchaseTest
{
	@After
	public void answerUnpaidAgain()
	{
		// SkyPayServer is a singleton, so the answer is put back to unpaid for the next test.
		SkyPayServer.getInstance().setAnswer(SkyPayServer.ANSWER_UNPAID);
	}

	/** One order of item 1 through the channel, answered by the stand-in with the given result. */
	private static void pay(int luaFunc, String answer) throws InterruptedException
	{
		SkyPayServer.getInstance().setAnswer(answer);
		AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
		MoshiToSkyPurchase sky = new MoshiToSkyPurchase(game, MoshiPayment.getPayInfo(), new MoshiPaymentNativeListener());
		// itemCode and callbackFun are set directly, since startPay here is given only the item's
		// info map.
		sky.itemCode = "1";
		sky.callbackFun = luaFunc;
		sky.startPay(MoshiPayment.getPayItemInfo().get("1"));
		Intent started = shadowOf(game).getNextStartedActivity();
		MoshiToSkyPurchaseActivity activity = Robolectric.buildActivity(MoshiToSkyPurchaseActivity.class, started).setup().get();
		LuaLog.waitFor(() -> !LuaLog.received(luaFunc).isEmpty());
		assertTrue(activity.isFinishing());
		// Once the answer is in, the activity closes and the channel is free for another order.
		assertFalse(sky.isInPay());
	}

	@Test
	public void skyPayOrdersTheItemAndClosesOnTheAnswer() throws Exception
	{
		pay(31, SkyPayServer.ANSWER_UNPAID);
		assertEquals(List.of("failed,1"), LuaLog.received(31));
		String order = LuaLog.logged(SkyPayServer.TAG, "order ").get(0);
		// The order string must hold every one of these fields; for item 1 the price is 200 and
		// the description is 200 gold.
		for (String field : new String[] { "payMethod=sms", "systemId=300024", "channelId=0000000001", "payPointNum=1",
				"appId=300008812345", "appName=qmdds", "payType=1", "price=200", "orderDesc=200 gold" })
			assertTrue(order, order.contains(field));
	}

	@Test
	public void paidOnlyOnStatus102AndErrorsFail() throws Exception
	{
		// Only pay_status 102 counts as paid; the default answer carries 101.
		pay(32, "msg_code=100&pay_status=102&pay_price=200");
		assertEquals(List.of("success,1"), LuaLog.received(32));
		// msg_code 101 is an error answer and ends as failed.
		pay(33, "msg_code=101&error_code=5");
		assertEquals(List.of("failed,1"), LuaLog.received(33));
	}
}
