package com.valdelin.search;

import org.apache.xerces.parsers.DOMParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SignatureException;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Checks an HMAC-SHA1 signature sent in cookies against the subscription's secret key, then signs
 * the response body with the request's nonce.
 */
public class HmacFilter implements Filter {

	// Logging
	protected static Logger LOG = LoggerFactory.getLogger(HmacFilter.class);

	// Where to find the list of clients
	private File authFile;

	// Client collection class
	private static SubscriptionCollection authenticationData;

	// Last check time for reloading clients
	private Long lastModificationCheck;

	// Check every 40 seconds for re-reading the clients file
	private static Integer modificationCheckInterval = 40000;

	// Port for non-authenticated backdoor access
	private final static Integer BACKDOOR_PORT = 8081;

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest request_http = (HttpServletRequest) req;
		
		// The core name is the first segment of the servlet path
		String [] servletPath = request_http.getServletPath().split("/");
		// "/core1/select" splits into "", "core1", "select", so the core is "core1". A path with
		// no segment gives null.
		String core = (servletPath.length >= 2) ? servletPath[1] : null;
		
		// Prefer the X-Valdelin-ClientId header, but fall back to the core
		// name for backwards compatibility
		String subscriptionId = request_http.getHeader("X-Valdelin-ClientId");
		if (subscriptionId == null) {
			// fall back to backwards compatibility
			subscriptionId = core;
		}
		// Wrapped before the auth check, so the unauthenticated path also gets the buffered body
		// and the custom parameter parsing.
		BufferedHttpServletRequestWrapper request = new BufferedHttpServletRequestWrapper(request_http,subscriptionId);
		
		// Backdoor and ping requests skip every check, and their responses are not signed.
		if (false == isAuthenticationRequired(request_http)) {
			chain.doFilter(request, res);
			return;
		}

		try {
			// Fetch Authentication data
			getAuthenticationData();
		} catch (SAXException e) {
			throw new ServletException();
		}

		HttpServletResponse response = (HttpServletResponse) res;

		try{
			// Validate client information, return 403 if failure
			if (subscriptionId == null)
				throw new ValdelinAccessException(
						ValdelinAccessException.ErrorCode.FORBIDDEN,
						"Missing subscription Id");

			Subscription s = authenticationData.get(subscriptionId);
			if (s == null)
				throw new ValdelinAccessException(
						ValdelinAccessException.ErrorCode.FORBIDDEN,
						"Cannot find subscription " + subscriptionId);
			LOG.debug("Found subscription " + subscriptionId);

			HashMap<String,String> authenticator = parseAuthenticator(request.getCookies());
			// parseAuthenticator has already rejected a missing value. A non-numeric time throws
			// NumberFormatException, which the generic handler below turns into a 403.
			Long requestTimestamp = Long.parseLong(authenticator
					.get("valdelin_solr_time"));

			if (isRequestOld(requestTimestamp))
				throw new ValdelinAccessException(
						ValdelinAccessException.ErrorCode.FORBIDDEN,
						"The request is too old (or new)");
			
			String method = request.getMethod();
			Boolean hmacRequestBody;
			
			// Only a POST signs its body by default. An X-Valdelin-Post-Auth value of exactly
			// "URI" switches to URI signing; any other value keeps body signing.
			if ("POST".equals(method)) {
				String postAuthMethod = request.getHeader("X-Valdelin-Post-Auth");
				if (postAuthMethod != null) {
					hmacRequestBody = !postAuthMethod.equals("URI");
				}
				else {
					// Default behavior
					hmacRequestBody = true;
				}
			}
			else {
				hmacRequestBody = false;
			}
			if (hmacRequestBody) {
				BufferedServletInputStream bis = request.getInputStream();
				ByteArrayOutputStream bwrite = new ByteArrayOutputStream();
				// readInput rewinds the stream, so the servlet still sees the full body.
				readInput(bis, bwrite);
				byte[] bytes = bwrite.toByteArray();
			    
				if (!s.coreAllowed(core)
						|| !authRequest(authenticator, bytes, s)) {
					throw new ValdelinAccessException(
							ValdelinAccessException.ErrorCode.FORBIDDEN,
							"Access Denied for " + method + " request by subscriptionID " + subscriptionId + " to "
									+ request.getRequestURI() + "?" + request.getQueryString());
				}
			}
			else {
				// Look for the auth URI in the optional X-Valdelin-Uri header,
				// which must name this request
				String uri = request.getHeader("X-Valdelin-Uri");
				// With no query string this is "/path?null", because concatenating null yields
				// "null". Clients must sign that same text.
				String requestUri = request.getRequestURI() + "?" + request.getQueryString();
				
				if (uri == null) {
					// fall back to sending the auth in the original way
					uri = requestUri;
				}
				
				// A POST signed over its URI signs its body after the URI
				ByteArrayOutputStream bwrite = new ByteArrayOutputStream();
				// Uses the platform default charset, as the signature check does.
				bwrite.write(uri.getBytes());
				if ("POST".equals(method)) {
					readInput(request.getInputStream(), bwrite);
				}
				
				// The header is accepted only when it exactly matches the actual URI and query.
				if (!s.coreAllowed(core) || !uri.equals(requestUri)
						|| !authRequest(authenticator, bwrite.toByteArray(), s)) {
					throw new ValdelinAccessException(
							ValdelinAccessException.ErrorCode.FORBIDDEN,
							"Access Denied for " + method + " request by subscriptionID " + subscriptionId + " to "
									+ request.getRequestURI() + "?" + request.getQueryString() + " using auth uri " + uri);
				}
			}
			
			// The response is buffered so its bytes can be signed. The header must be added before
			// the body is written, because headers cannot change once the response is committed.
			CharResponseWrapper newResponse = new CharResponseWrapper(response);
			chain.doFilter(request, newResponse);
			byte[] responseBody = newResponse.getBytes();
			// The header value is "hmac_digest=<hex>;", computed over the nonce followed by the
			// response body.
			response.addHeader("pragma", "hmac_digest="
					+ buildResponseHmac(authenticator, responseBody, s) + ";");
			response.getOutputStream().write(responseBody);
			response.getOutputStream().flush();
			return;
		}
		catch (ValdelinAccessException e) {
			String msg = "[";
			if (subscriptionId != null) {
				msg += subscriptionId;
			}
			msg += "] type=ValdelinAccessException";
			msg += " message=\"" + e.getMessage() + "\"";
			LOG.warn(msg);
			// Every failure, including a missing cookie or a bad timestamp, becomes the same 403.
			returnError(request, res, "Access denied");
		}
		catch (Exception e) {
			LOG.error(e.toString());
			LOG.warn(ValdelinAccessException.stackTraceToStr(e));
			returnError(request, res, "Access denied");
		}
	}

	protected String buildResponseHmac(HashMap<String,String> authenticator, byte[] responseBody, Subscription s)
			throws SignatureException, IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(authenticator.get("valdelin_solr_nonce").getBytes());
		bos.write(responseBody);

		return calculateRFC2104HMAC(bos.toByteArray(), s.getSecretKey());
	}

	private void readInput(BufferedServletInputStream is,
			ByteArrayOutputStream bwrite) throws IOException {
		IOUtils.copy(is, bwrite);
		is.resetToBeginning();
	}

	protected boolean isAuthenticationRequired(HttpServletRequest request) {
		boolean authRequired = true;

		if (request.getLocalPort() == BACKDOOR_PORT.intValue()) {
			authRequired = false;
		} 
		else if (request.getServletPath().matches("^/[^/]+/admin/ping/?$")) {
			authRequired = false;
		}
		
		return authRequired;
	}

	// Parses the authenticator values from the request cookies
	protected HashMap<String,String> parseAuthenticator(Cookie[] authCookies) {
		if (authCookies == null)
			throw new ValdelinAccessException(
					ValdelinAccessException.ErrorCode.FORBIDDEN,
					"Missing credentials (no cookies)");

		HashMap<String,String> hm = new HashMap<String,String>();
		// If a cookie name repeats, the last value wins.
		for (Cookie cookie : authCookies)
			hm.put(cookie.getName(), cookie.getValue());

		if (hm.get("valdelin_solr_time") == null
				|| hm.get("valdelin_solr_nonce") == null
				|| hm.get("valdelin_solr_hmac") == null)
			throw new ValdelinAccessException(
					ValdelinAccessException.ErrorCode.FORBIDDEN,
					"Missing one or more credentials");

		return hm;
	}

	// Check if a request is recent
	protected boolean isRequestOld(Long timestamp) {
		// Determine if the request is too old
		Integer fifteen_minutes = 60 * 15;
		Long now = new Date().getTime();
		now = now / 1000; // convert ms to seconds
		return ((timestamp > now + fifteen_minutes) // too new
		|| (timestamp < (now - fifteen_minutes))); // too old
	}

	/**
	 * The message is time, then nonce, then testString, all concatenated as text.
	 */
	protected boolean authRequest(HashMap<String,String> authenticator, String testString,
			Subscription s) {
		
		String hmacMessage = authenticator.get("valdelin_solr_time")
				+ authenticator.get("valdelin_solr_nonce") + testString;
		String hmacHash;
		try {
			hmacHash = calculateRFC2104HMAC(hmacMessage, s.getSecretKey());
			if (authenticator.get("valdelin_solr_hmac").equals(hmacHash)) {
				return true;
			}
		} catch (SignatureException e) {
			LOG.error("Error making Hash");
			return false;
		}

		LOG.debug("Error " + authenticator.get("valdelin_solr_hmac") + "!="
				+ hmacHash);
		return false;
	}

	protected boolean authRequest(HashMap<String,String> authenticator, byte[] testBytes,
			Subscription s) throws IOException {
		String hmacMessage = authenticator.get("valdelin_solr_time")
				+ authenticator.get("valdelin_solr_nonce");
		byte[] b = hmacMessage.getBytes();
		byte[] hmacBytes;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(b, 0, b.length);
		bos.write(testBytes, 0, testBytes.length);
		hmacBytes = bos.toByteArray();

		String hmacHash;
		try {
			hmacHash = calculateRFC2104HMAC(hmacBytes, s.getSecretKey());
			// Comparison is exact and case-sensitive. Hex.encode produces lowercase, so clients
			// must send lowercase hex.
			if (authenticator.get("valdelin_solr_hmac").equals(hmacHash)) {
				return true;
			}
		} catch (SignatureException e) {
			LOG.error("Error making Hash");
			return false;
		}

		LOG.debug("Error " + authenticator.get("valdelin_solr_hmac") + "!="
				+ hmacHash);
		LOG.debug("My Hash:" + hmacHash);
		LOG.debug("Client Hash: " + authenticator.get("valdelin_solr_hmac"));
		return false;
	}

	/**
	 * Computes RFC 2104-compliant HMAC signature. The byte-level variant is
	 * needed for POST requests.
	 * 
	 * @param data
	 *            The data to be signed.
	 * @param secretKey
	 *            The signing key.
	 * @return The hex-encoded RFC 2104-compliant HMAC signature.
	 * @throws java.security.SignatureException
	 *             when signature generation fails
	 */
	public static String calculateRFC2104HMAC(String data, String secretKey)
			throws SignatureException {
		return calculateRFC2104HMAC(data.getBytes(),secretKey);
	}

	public static String calculateRFC2104HMAC(byte[] data, String secretKey)
			throws SignatureException {
		String result;
		try {

			// get an hmac_sha1 key from the raw key bytes
			SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(),
					"HmacSHA1");

			// get an hmac_sha1 Mac instance and initialize with the signing key
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);

			// compute the hmac on input data bytes
			byte[] rawHmac = mac.doFinal(data);

			// hex-encode the hmac
			byte[] hexBytes = new Hex().encode(rawHmac);

			// Safe to convert directly, since the data is known to only have
			// hex values
			result = new String(hexBytes, "ISO-8859-1");

		} catch (Exception e) {
			// Every failure is wrapped as SignatureException, which callers treat as a failed
			// check.
			throw new SignatureException("Failed to generate HMAC : "
					+ e.getMessage());
		}
		return result;

	}

	public void returnError(ServletRequest request, ServletResponse response,
			String errorString) throws ServletException, IOException {
		HttpServletResponse r = (HttpServletResponse) response;
		r.sendError(HttpServletResponse.SC_FORBIDDEN, errorString);
	}

	public void destroy() {
	}


	/**
	 * Reloads when nothing is loaded yet. Otherwise it checks at most once per interval, reloading
	 * if the file changed since the previous check.
	 */
	private boolean isReloadNeeded() {
		// Simple tests to do first
		if (authenticationData == null)
			return true;

		Long now = new Date().getTime();
		Long priorCheck = lastModificationCheck;

		if (now > priorCheck + modificationCheckInterval) {
			lastModificationCheck = now;
			// Uses >= so a file written in the same millisecond as the last check still reloads.
			return (authFile.lastModified() >= priorCheck);
		}

		return false;
	}

	protected SubscriptionCollection getAuthenticationData() throws SAXException, IOException {
		if (isReloadNeeded()) {
			DOMParser parser = new DOMParser();
			// Do not resolve external entities in the auth file
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(authFile.toString());
			Document doc = parser.getDocument();
			authenticationData = new SubscriptionCollection(doc);
			LOG.info("Reloaded Auth" + new Date().toString());
		}

		return authenticationData;
	}

	public static String normalizeDir(String path) {
		return (path != null && !path.endsWith(File.separator)) ? (path + File.separator)
				: path;
	}

	/**
	 * Lookup order is JNDI, then the system property, then "solr". The result always ends with a
	 * separator.
	 */
	public static String locateSolrHome() {

		String home = null;

		// Base lookup is JNDI
		try {
			Context c = new InitialContext();
			home = (String) c.lookup("java:comp/env/solr/home");
			LOG.info("com.valdelin.search: Using JNDI solr.home: " + home);
		} catch (NoInitialContextException e) {
			LOG.info("JNDI not configured for solr (NoInitialContextEx)");
		} catch (NamingException e) {
			LOG.info("com.valdelin.search: No /solr/home in JNDI");
		} catch (RuntimeException ex) {
			LOG.warn("Odd RuntimeException while testing for JNDI: "
					+ ex.getMessage());
		}

		// Backup plan is a system property
		if (home == null) {
			String prop = "solr.solr.home";
			home = System.getProperty(prop);
			if (home != null) {
				LOG.info("com.valdelin.search: using system property " + prop
						+ ": " + home);
			}
		}

		// Solr's default behavior
		if (home == null) {
			home = "solr";
			LOG.info("com.valdelin.search: solr home defaulted to '" + home
					+ "' (could not find system property or JNDI)");
		}

		return normalizeDir(home);

	}

	public void init(FilterConfig config) throws ServletException {

		// Access the file with all of the authentication parameters
		// Default location is the solr home dir. Can be overridden by the
		// "auth_file" init param.
		String auth_file = config.getInitParameter("auth_file");

		if (auth_file == null) {
			auth_file = "client_list.xml";
		}

		// auth_file is always appended to the solr home. For example "/opt/solr/" +
		// "client_list.xml".
		auth_file = locateSolrHome() + auth_file;

		LOG.info("auth_file: " + auth_file);
		authFile = new File(auth_file);

		if (config.getInitParameter("auth_check_interval") != null) {
			// Interval in milliseconds. The field is static, so it is shared by every filter
			// instance. A non-numeric value makes init throw NumberFormatException.
			modificationCheckInterval = Integer.parseInt(config
					.getInitParameter("auth_check_interval"));
		}

		// Start the reload check interval from now
		lastModificationCheck = new Date().getTime();
	}

}
