/*
 * Checks small rules the rest of the app depends on. Res reads the status field whether it arrives
 * as a string or a number. GlobalBuffer.toServer replaces a URL's host and port with the server
 * property and keeps the scheme, path and query. HttpGetPost answers a refused connection with the
 * string connectionerror on both GET and POST. MD5 gives upper-case hex.
 */
package com.renvaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.MD5;
import com.renvaVia.util.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void resReadsTheStatusCodes() throws Exception {
		assertTrue(Res.isSuccess(new JSONObject("{\"status\":\"1\"}")));
		assertTrue(Res.isSuccess(new JSONObject("{\"status\":1}")));
		assertTrue(Res.isNoData(new JSONObject("{\"status\":\"2\"}")));
		assertTrue(Res.isSessionLost(new JSONObject("{\"status\":99}")));
		JSONObject failure = new JSONObject("{\"status\":\"0\",\"message\":\"x\"}");
		assertFalse(Res.isSuccess(failure));
		assertFalse(Res.isNoData(failure));
		assertFalse(Res.isSessionLost(failure));
		// A reply with no status field at all is not a success.
		assertFalse(Res.isSuccess(new JSONObject("{\"result\":\"failure\"}")));
	}

	@Test
	public void everyHostTheCodeNamesGoesToTheServerSetting() {
		assertEquals("https://127.0.0.1:7001/yyrhpt/rest/users/clientLogin.action",
				GlobalBuffer.toServer("https://203.0.113.10:7001/yyrhpt/rest/users/clientLogin.action"));
		GlobalBuffer.setProperty("server", "127.0.0.1:9123");
		assertEquals("https://127.0.0.1:9123/yyrhpt/client/version/versionInfo.action?versionType=01",
				GlobalBuffer.toServer("https://203.0.113.1:7001/yyrhpt/client/version/versionInfo.action?versionType=01"));
		// The double slash in the path comes through unchanged, so toServer swaps only the host
		// and port and leaves the path as it is.
		assertEquals("https://127.0.0.1:9123/yyrhpt//rest/users/orderAction!currentOrder.action?pageIndex=0",
				GlobalBuffer.toServer("https://203.0.113.3:7001/yyrhpt//rest/users/orderAction!currentOrder.action?pageIndex=0"));
	}

	@Test
	public void anUnreachableServerGivesConnectionerror() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once gives a port that has just been free and
		// now has no listener. The connection is refused quickly instead of timing out.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		GlobalBuffer.setProperty("server", "127.0.0.1:" + port);
		HttpGetPost http = new HttpGetPost(RuntimeEnvironment.getApplication());
		assertEquals("connectionerror", http.getContent("https://203.0.113.10:7001/yyrhpt/rest/users/gxInfo.action", 1));
		assertEquals("connectionerror", http.http_post("https://203.0.113.10:7001/yyrhpt/rest/users/clientUpdate.action",
				new HashMap<String, String>()));
	}

	@Test
	public void md5IsUpperCaseHex() {
		assertEquals("E10ADC3949BA59ABBE56E057F20F883E", MD5.MD5("123456"));
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", MD5.MD5(""));
	}
}
