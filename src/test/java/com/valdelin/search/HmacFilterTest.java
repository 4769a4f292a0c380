package com.valdelin.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The webapp as web.xml joins it, in embedded Jetty, with a client list of its own
public class HmacFilterTest {
	/**
	 * The closing tag is left off so a client can be appended before it. demo has no core and so
	 * uses its id, shop may only use core products, and off is turned off.
	 */
	private static final String CLIENTS = "<clients>"
			+ client("demo", "demo-key", "1", null)
			+ client("shop", "shop-key", "true", "products")
			+ client("off", "off-key", "0", null);
	private static File home;
	private static Server server;
	private static int port;

	/**
	 * Set by send for the last response; body stays null unless the status is 200.
	 */
	private int status;
	private String pragma;
	private byte[] body;

	/**
	 * search_core is left out when core is null, so the subscription's id serves as its core.
	 */
	private static String client(String id, String key, String enabled, String core) {
		return "<subscription id=\"" + id + "\"><title>" + id + "</title><derived_key>" + key
				+ "</derived_key><search_service_enabled>" + enabled + "</search_service_enabled>"
				+ (core == null ? "" : "<search_core>" + core + "</search_core>") + "</subscription>";
	}

	@BeforeClass
	public static void start() throws Exception {
		// The property is set before start so the webapp reads this client list. Port 0 lets Jetty
		// choose a free port, which is then read back from the connector.
		home = Files.createTempDirectory("solr").toFile();
		Files.write(new File(home, "client_list.xml").toPath(), (CLIENTS + "</clients>").getBytes());
		System.setProperty("solr.solr.home", home.getPath());
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String now() {
		// Seconds since the epoch, the unit the time cookie uses.
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	private static String cookies(String time, String nonce, String hmac) {
		return "valdelin_solr_time=" + time + "; valdelin_solr_nonce=" + nonce + "; valdelin_solr_hmac=" + hmac;
	}

	private static String sign(String key, String time, String signed) throws Exception {
		// The nonce is always n1, so the signed text is time, then n1, then the request's signed
		// content.
		return HmacFilter.calculateRFC2104HMAC(time + "n1" + signed, key);
	}

	// Sends a request (a POST where postBody is given); headers come in name, value pairs
	private void send(String path, String cookie, String postBody, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (postBody != null) {
			c.setDoOutput(true);
			// setDoOutput makes HttpURLConnection send a POST.
			c.getOutputStream().write(postBody.getBytes(StandardCharsets.UTF_8));
		}
		status = c.getResponseCode();
		pragma = c.getHeaderField("Pragma");
		// HttpURLConnection throws when getInputStream is read on an error status, so the body is
		// read only on 200.
		body = (status == 200) ? IOUtils.toByteArray(c.getInputStream()) : null;
	}

	private void assertSignedAnswer(String key) throws Exception {
		assertEquals(200, status);
		assertEquals("\ufeffKöln World", new String(body, StandardCharsets.UTF_8).trim());
		// Every byte maps to one ISO-8859-1 char and back unchanged, so this is the bytes of n1
		// followed by the raw body.
		byte[] signed = ("n1" + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
		assertEquals("hmac_digest=" + HmacFilter.calculateRFC2104HMAC(signed, key) + ";", pragma);
	}

	@Test
	public void signedGetReachesSolrAndAnswerIsSigned() throws Exception {
		// A fixed key and message with a known digest check the HMAC code itself; its 40 hex
		// digits mean a 160-bit digest.
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
				HmacFilter.calculateRFC2104HMAC("what do ya want for nothing?", "Jefe"));
		String t = now();
		send("/demo/select?q=a", cookies(t, "n1", sign("demo-key", t, "/demo/select?q=a")), null);
		assertSignedAnswer("demo-key");
		// The same request with X-Valdelin-Uri equal to its own URI is still accepted.
		send("/demo/select?q=a", cookies(t, "n1", sign("demo-key", t, "/demo/select?q=a")), null,
				"X-Valdelin-Uri", "/demo/select?q=a");
		assertSignedAnswer("demo-key");
	}

	@Test
	public void signedPostsReachSolr() throws Exception {
		String t = now();
		String form = "q=k%C3%B6ln&numTerms=1";
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out to check that the form body gets printed; the finally block restores
		// it even when send throws.
		System.setOut(new PrintStream(printed, true));
		try {
			send("/demo/select", cookies(t, "n1", sign("demo-key", t, form)), form);
		} finally {
			System.setOut(out);
		}
		assertSignedAnswer("demo-key");
		assertTrue(printed.toString().contains(form));
		// With X-Valdelin-Post-Auth set to URI, the signature covers the URI followed by the body.
		send("/demo/update?commit=true", cookies(t, "n1", sign("demo-key", t, "/demo/update?commit=true<add/>")), "<add/>",
				"X-Valdelin-Post-Auth", "URI", "Content-Type", "text/xml");
		assertSignedAnswer("demo-key");
	}

	@Test
	public void subscriptionChosenByHeaderReachesItsCore() throws Exception {
		String t = now();
		send("/products/select?q=a", cookies(t, "n1", sign("shop-key", t, "/products/select?q=a")), null,
				"X-Valdelin-ClientId", "shop");
		assertSignedAnswer("shop-key");
	}

	@Test
	public void refusalsAnswer403() throws Exception {
		String t = now();
		// A time 16 minutes in the past, which must be refused.
		String old = Long.toString(Long.parseLong(t) - 16 * 60);
		String uri = "/demo/select?q=a";
		// Refused in turn: no cookies, no nonce, the old time, the wrong key, an unknown client,
		// shop outside its core, the disabled client, a body other than the one signed, an
		// X-Valdelin-Uri other than the one signed, and a URI-mode post whose signature leaves out
		// its body.
		String[][] refused = {
				{ uri, null, null },
				{ uri, "valdelin_solr_time=" + t + "; valdelin_solr_hmac=" + sign("demo-key", t, uri), null },
				{ uri, cookies(old, "n1", sign("demo-key", old, uri)), null },
				{ uri, cookies(t, "n1", sign("wrong-key", t, uri)), null },
				{ "/nosuch/select?q=a", cookies(t, "n1", sign("demo-key", t, "/nosuch/select?q=a")), null },
				{ "/shop/select?q=a", cookies(t, "n1", sign("shop-key", t, "/shop/select?q=a")), null },
				{ "/off/select?q=a", cookies(t, "n1", sign("off-key", t, "/off/select?q=a")), null },
				{ "/demo/select", cookies(t, "n1", sign("demo-key", t, "q=a")), "q=b" },
				{ uri, cookies(t, "n1", sign("demo-key", t, "/demo/select?q=b")), null, "X-Valdelin-Uri", "/demo/select?q=b" },
				{ "/demo/update", cookies(t, "n1", sign("demo-key", t, "/demo/update?null")), "<delete/>",
						"X-Valdelin-Post-Auth", "URI" } };
		for (String[] r : refused) {
			// Entries after the third are header pairs; rows with only three entries pass none.
			send(r[0], r[1], r[2], Arrays.copyOfRange(r, 3, r.length));
			assertEquals(r[0] + " " + r[1], 403, status);
		}
	}

	@Test
	public void pingAndBackdoorPortNeedNoSignature() throws Exception {
		send("/demo/admin/ping", null, null);
		assertEquals(200, status);
		assertNull(pragma);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getServletPath()).thenReturn("/demo/select");
		// For the same path, local port 8081 skips authentication and 8080 requires it.
		when(request.getLocalPort()).thenReturn(8081);
		assertFalse(new HmacFilter().isAuthenticationRequired(request));
		when(request.getLocalPort()).thenReturn(8080);
		assertTrue(new HmacFilter().isAuthenticationRequired(request));
	}

	@Test
	public void clientListIsReadAgainAfterItChanges() throws Exception {
		FilterConfig config = mock(FilterConfig.class);
		// The two 150 ms sleeps each last longer than this interval of 100.
		when(config.getInitParameter("auth_check_interval")).thenReturn("100");
		HmacFilter filter = new HmacFilter();
		filter.init(config);
		assertNull(filter.getAuthenticationData().get("added"));
		Thread.sleep(150);
		// The rewrite keeps the three clients, because the running server reads the same file for
		// the other tests.
		Files.write(new File(home, "client_list.xml").toPath(),
				(CLIENTS + client("added", "added-key", "1", null) + "</clients>").getBytes());
		Thread.sleep(150);
		assertNotNull(filter.getAuthenticationData().get("added"));
	}
}
