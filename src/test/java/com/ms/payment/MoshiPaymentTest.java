/*
 * Runs the MM SMS payment channel end to end. The game activity starts and the SDK's init answer
 * is let through on the main looper. startPay then launches MMPurchaseActivity, and the SDK's
 * posted answer reaches Lua as success or failed plus the item code. Orders are also checked to be
 * refused before init and while one is pending, with the refused callback released.
 */
package com.ms.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.ms.qmdds.AppActivity;
import com.ms.qmdds.LuaLog;

import java.util.List;

import mm.sms.purchasesdk.SMSPurchase;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoshiPaymentTest
{
	/**
	 * SMSPurchase is a process-wide singleton, so a paid answer set in one test would leak into
	 * the next.
	 */
	@After
	public void answerUnpaidAgain()
	{
		SMSPurchase.getInstance().setAnswerPaid(false);
	}

	private static AppActivity startedGame() throws InterruptedException
	{
		AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Waits until the channel leaves its busy state, which happens once the SDK's init answer,
		// posted to the main looper, has been handled.
		LuaLog.waitFor(() -> !MoshiPayment.getPurchase().isInPay());
		return game;
	}

	/** Runs the MMPurchaseActivity that startPay asked Android to start, and lets the SDK answer. */
	private static MMPurchaseActivity order(AppActivity game, int luaFunc) throws InterruptedException
	{
		// startPay doesn't order directly; it asks Android to start MMPurchaseActivity, which then
		// places the order.
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(MMPurchaseActivity.class.getName(), started.getComponent().getClassName());
		MMPurchaseActivity pay = Robolectric.buildActivity(MMPurchaseActivity.class, started).setup().get();
		LuaLog.waitFor(() -> !LuaLog.received(luaFunc).isEmpty());
		return pay;
	}

	@Test
	public void mmPayOrdersTheMmcodeAndReportsTheAnswer() throws Exception
	{
		AppActivity game = startedGame();
		assertTrue(MoshiPayment.startPay("1", 21));
		MMPurchaseActivity pay = order(game, 21);
		// Item 1 is ordered under its mmcode from the pay info.
		assertEquals(List.of("30000881234501"), LuaLog.logged(SMSPurchase.TAG, "order "));
		// The default unpaid answer reaches Lua as failed plus the item code.
		assertEquals(List.of("failed,1"), LuaLog.received(21));
		assertTrue(pay.isFinishing());

		SMSPurchase.getInstance().setAnswerPaid(true);
		assertTrue(MoshiPayment.startPay("2", 22));
		order(game, 22);
		assertEquals(List.of("success,2"), LuaLog.received(22));
	}

	@Test
	public void refusedBeforeInitAndWhileBusyBackSwallowed() throws Exception
	{
		// With only create run, the channel is still initialising.
		Robolectric.buildActivity(AppActivity.class).create();
		assertFalse(MoshiPayment.startPay("1", 23));
		assertEquals("计费插件初始化中，请稍后再试", ShadowToast.getTextOfLatestToast());
		// A refused order releases its callback at once, since no answer will come for it.
		assertEquals(List.of("23"), LuaLog.logged(Cocos2dxLuaJavaBridge.TAG, "release "));

		AppActivity game = startedGame();
		assertTrue(MoshiPayment.startPay("1", 24));
		assertFalse(MoshiPayment.startPay("2", 25));
		// 24 is absent because its order is still open; only the refused callbacks have been
		// released.
		assertEquals(List.of("23", "25"), LuaLog.logged(Cocos2dxLuaJavaBridge.TAG, "release "));

		Intent started = shadowOf(game).getNextStartedActivity();
		MMPurchaseActivity pay = Robolectric.buildActivity(MMPurchaseActivity.class, started).create().start().resume().get();
		// Back as the window delivers it (down, then up with tracking), before the SDK answers.
		KeyEvent.DispatcherState keys = new KeyEvent.DispatcherState();
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(pay, keys, pay);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(pay, keys, pay);
		// Back is swallowed while the SDK hasn't answered, so the payment activity stays open.
		assertFalse(pay.isFinishing());
	}
}
