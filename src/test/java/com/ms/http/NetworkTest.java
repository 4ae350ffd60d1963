/*
 * Drives the Lua-facing HTTP helper against a local HttpServer and checks what Lua receives
 * through LuaLog. Each request gets a handle from createHTTPRequest, is configured, and is then
 * started. The test then idles the main looper until the callback's newest message shows the
 * outcome, and reads status and body back through the handle. The server's contexts cover an echo
 * that records header, encoding and body, a 404, a bodiless 204, and a reply delayed past the
 * timeout.
 */
package com.ms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ms.qmdds.AppActivity;
import com.ms.qmdds.LuaLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/**
	 * Written on the server's pool threads and read on the test thread, hence volatile.
	 */
	private volatile String seenHeader, seenEncoding, seenBody;

	@Before
	public void setUp() throws IOException
	{
		// Creating the activity runs onCreate, which initialises Network before any handle is
		// made.
		Robolectric.buildActivity(AppActivity.class).setup();
		// Port 0 lets the OS pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", ex -> {
			seenHeader = ex.getRequestHeaders().getFirst("X-Game");
			seenEncoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
			seenBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(ex, 200, "hello lua");
		});
		server.createContext("/missing", ex -> reply(ex, 404, "no such page"));
		// A length of -1 sends the 204 with no body at all.
		server.createContext("/stored", ex -> { ex.sendResponseHeaders(204, -1); ex.close(); });
		server.createContext("/slow", ex -> {
			// Three seconds, longer than the one-second timeout one test sets on this path.
			try { Thread.sleep(3000); } catch (InterruptedException e) { }
			reply(ex, 200, "late");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}

	/**
	 * Passes once the newest message for func starts with prefix, so earlier start or progress
	 * messages don't end the wait.
	 */
	private static void awaitLast(int func, String prefix) throws InterruptedException
	{
		LuaLog.waitFor(() -> {
			List<String> got = LuaLog.received(func);
			return !got.isEmpty() && got.get(got.size() - 1).startsWith(prefix);
		});
	}

	@Test
	public void getSendsHeadersAndReportsTheBody() throws Exception
	{
		int h = Network.createHTTPRequest(11, base + "/echo", "GET");
		Network.addHeader(h, "X-Game", "qmdds");
		Network.setAcceptEncoding(h, "identity");
		// Before start the handle reports status -1 and a not-completed message instead of a body.
		assertEquals(-1, Network.getStatusCode(h));
		assertEquals("CCHTTPRequest::getResponseHeaders() - request not completed", Network.getResponseString(h));

		Network.start(h);
		awaitLast(11, "name:completed");
		assertEquals(List.of("name:start", "name:completed,code:200"), LuaLog.received(11));
		assertEquals(200, Network.getStatusCode(h));
		assertEquals("hello lua", Network.getResponseString(h));
		assertEquals("qmdds", seenHeader);
		assertEquals("identity", seenEncoding);
		// The callback id has been released exactly once by the end of the request.
		assertEquals(List.of("11"), LuaLog.logged(Cocos2dxLuaJavaBridge.TAG, "release "));
	}

	@Test
	public void notFoundFailsWithTheErrorBody() throws Exception
	{
		int h = Network.createHTTPRequest(12, base + "/missing", "GET");
		Network.start(h);
		awaitLast(12, "name:failed");
		// Index 1 because index 0 is the start message; a 404 ends as failed, yet its body is
		// still kept for getResponseString.
		assertEquals("name:failed,code:404", LuaLog.received(12).get(1));
		assertEquals(404, Network.getStatusCode(h));
		assertEquals("no such page", Network.getResponseString(h));
	}

	@Test
	public void postSendsAddedFieldsAndSetReplacesThem() throws Exception
	{
		int h = Network.createHTTPRequest(13, base + "/echo", "POST");
		assertTrue(Network.addPOSTValue(h, "user", "ann"));
		Network.addPOSTValue(h, "score", "42");
		Network.start(h);
		awaitLast(13, "name:completed");
		// Field order isn't checked, only that both pairs reach the body.
		assertTrue(seenBody, seenBody.contains("user=ann") && seenBody.contains("score=42"));

		h = Network.createHTTPRequest(14, base + "/echo", "POST");
		Network.addPOSTValue(h, "user", "ann");
		// setPOSTValue drops the earlier user field, so the body holds level=7 alone.
		assertTrue(Network.setPOSTValue(h, "level", "7"));
		Network.start(h);
		awaitLast(14, "name:completed");
		assertEquals("level=7", seenBody);

		h = Network.createHTTPRequest(19, base + "/stored", "POST");
		Network.start(h);
		awaitLast(19, "name:completed,code:204");
		// A 204 with no body completes with an empty string, not the not-completed message.
		assertEquals("", Network.getResponseString(h));
	}

	@Test
	public void downloadReportsProgressAndRewritesOnRequest() throws Exception
	{
		File file = new File(tmp.getRoot(), "fresh.txt");
		int h = Network.createHTTPRequest(15, base + "/echo", "GET");
		Network.startDownFile(h, file.getPath(), false);
		awaitLast(15, "name:completed");
		List<String> got = LuaLog.received(15);
		assertEquals("name:start", got.get(0));
		// dltotal 9 is the byte length of "hello lua"; dlnow is left open since the chunking can
		// vary.
		assertTrue(got.toString(), got.get(1).matches("name:progress,dlnow:\\d+,dltotal:9"));
		assertEquals("name:completed,code:200", got.get(got.size() - 1));
		assertEquals("hello lua", Files.readString(file.toPath()));

		File old = tmp.newFile("old.txt");
		// The old content is longer than the body, so an exact match proves the file was cut to
		// the new length rather than overwritten in place.
		Files.writeString(old.toPath(), "old bytes that are longer than the body");
		h = Network.createHTTPRequest(16, base + "/echo", "GET");
		Network.startDownFile(h, old.getPath(), true);
		awaitLast(16, "name:completed");
		assertEquals("hello lua", Files.readString(old.toPath()));
	}

	/** Network.destroy is tested through AppActivity's onDestroy (AppActivityTest). */
	@Test
	public void cancelTimeoutAndUnknownHandles() throws Exception
	{
		int h = Network.createHTTPRequest(17, base + "/echo", "GET");
		Network.start(h);
		awaitLast(17, "name:completed");
		// cancel still returns true after the request has finished, and the handle then reads
		// status -1 as if never started.
		assertTrue(Network.cancel(h));
		assertEquals(-1, Network.getStatusCode(h));

		h = Network.createHTTPRequest(18, base + "/slow", "GET");
		// The one-second timeout fires before /slow answers at three seconds, so the request ends
		// as failed with the generic error text.
		assertTrue(Network.setTimeout(h, 1f));
		Network.start(h);
		awaitLast(18, "name:failed");
		assertEquals("un-known error", Network.getResponseString(h));

		// 9999 was never handed out, so both calls return false rather than throwing.
		assertFalse(Network.addPOSTValue(9999, "k", "v"));
		assertFalse(Network.setPOSTValue(9999, "k", "v"));
	}
}
