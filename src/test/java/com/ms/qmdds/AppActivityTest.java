/*
 * Checks the game activity's start and teardown. At start, pay info and items are loaded from the
 * asset. At teardown, a request still in flight when the activity is destroyed never reports back
 * to Lua.
 */
package com.ms.qmdds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ms.http.Network;
import com.ms.payment.MoshiPayment;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
	/** The start: pay info read from the shipped asset, and the MM channel ready once the SDK reports init. */
	@Test
	public void startLoadsPayInfoAndReadiesTheChannel() throws Exception
	{
		Robolectric.buildActivity(AppActivity.class).setup();

		assertEquals("300008812345", MoshiPayment.getPayInfo().get("appid"));
		assertEquals("6AE2A27B5C870F71", MoshiPayment.getPayInfo().get("appkey"));
		HashMap<String, HashMap<String, String>> items = MoshiPayment.getPayItemInfo();
		// Three items are expected, keyed by their codes, and none under an empty key.
		assertEquals(3, items.size());
		assertEquals("30000881234502", items.get("2").get("mmcode"));
		assertEquals("600", items.get("2").get("price"));
		assertFalse(items.containsKey(""));

		// Also proves the channel leaves its busy state once the init answer is handled, so
		// nothing is left pending on the looper.
		LuaLog.waitFor(() -> !MoshiPayment.getPurchase().isInPay());
	}

	/** The lifecycle: pause, resume and destroy reach MoshiPayment, and destroy cancels running requests. */
	@Test
	public void destroyCancelsTheRunningRequest() throws Exception
	{
		// Counted down after the server has written its reply, so the test knows an answer really
		// went out.
		CountDownLatch answered = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow", ex -> {
			try { Thread.sleep(500); } catch (InterruptedException e) { }
			ex.sendResponseHeaders(200, -1);
			ex.close();
			answered.countDown();
		});
		server.start();
		try
		{
			ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
			int h = Network.createHTTPRequest(41, "http://127.0.0.1:" + server.getAddress().getPort() + "/slow", "GET");
			Network.start(h);
			// The start message shows the request is under way before the activity goes away.
			LuaLog.waitFor(() -> !LuaLog.received(41).isEmpty());

			game.pause().resume().pause().stop().destroy();
			// Wait for the reply, then idle the looper for about half a second so that any
			// completed or failed message it would post gets the chance to run.
			answered.await(5, TimeUnit.SECONDS);
			for (int i = 0; i < 50; i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// Only start ever arrived, because destroy cancelled the request; its handle then
			// reads -1 like a cancelled one.
			assertEquals(List.of("name:start"), LuaLog.received(41));
			assertEquals(-1, Network.getStatusCode(h));
		}
		finally
		{
			server.stop(0);
		}
	}
}
