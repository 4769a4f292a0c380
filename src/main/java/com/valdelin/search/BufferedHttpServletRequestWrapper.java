/*
 * Wraps an HTTP request so its body is held in a BufferedServletInputStream that can be read more
 * than once, and serves parameters from its own map instead of the container's. The constructor
 * decides whether the body is parsed (form-urlencoded only) and with which charset. On the first
 * parameter lookup, getParameterMap copies the body, rewinds the stream, then parses body and
 * query string into parmMap. Each value passes through ValdelinHacks.fixParamValue. If parsing
 * throws, or turnOffCustomParmMap is called, the getters fall back to the wrapped request.
 */
package com.valdelin.search;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferedHttpServletRequestWrapper extends
	HttpServletRequestWrapper {
	protected static Logger LOG = LoggerFactory
			.getLogger(BufferedHttpServletRequestWrapper.class);
	/**
	 * Buffer size passed to BufferedServletInputStream: 20 * 1024 * 1024 = 20,971,520 bytes.
	 */
	private static final int MAX_MEMORY_BUFFER = 20 * 1024 * 1024;      // 20 MB
	private BufferedServletInputStream is;
	/**
	 * Starts true, so the parameter getters use parmMap until it is turned off or parsing fails.
	 */
	private boolean customParmMap = true;
	private boolean parseBody = false;
	/**
	 * Null means not built yet; getParameterMap fills it once and reuses it.
	 */
	private HashMap<String,String[]> parmMap;
	/**
	 * Used only for the form body; the query string is always decoded as UTF8.
	 */
	private String paramEncoding = "UTF8";
	private String subscriptionId = "";
	
	public void turnOnCustomParmMap() {
		customParmMap = true;
	}

	public void turnOffCustomParmMap() {
		customParmMap = false;
		// Dropping the map means a later turnOnCustomParmMap rebuilds it from the request.
		parmMap = null;
	}

	public BufferedHttpServletRequestWrapper(HttpServletRequest request, String subscriptionId) throws IOException {
		super(request);
		if (subscriptionId != null) {
			this.subscriptionId = subscriptionId;
		}
		is = new BufferedServletInputStream(super.getInputStream(),
				MAX_MEMORY_BUFFER);
        String contentType = request.getContentType();
        if (null != contentType)
        {
                LOG.debug("In BufferedHttpServletRequestWrapper contentType: " + contentType );
                // Only the media type before the first ';' is compared, case-insensitively, so
                // "Application/X-WWW-Form-Urlencoded; charset=ISO-8859-1" still sets parseBody.
                String[] parts = contentType.split(";");
                if (parts[0].trim().toLowerCase().equals("application/x-www-form-urlencoded")) {
                	parseBody = true;
                	String requestEncoding = request.getCharacterEncoding();
                	if (requestEncoding != null) {
                		paramEncoding = requestEncoding;
                        LOG.debug("In BufferedHttpServletRequestWrapper requestEncoding: " + requestEncoding );
                	}
                }
        }
    }

	public BufferedHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
		this(request,"");
	}

	/**
	 * Needs parmMap to be non-null. Splits on '&' and skips empty pieces, so "a=1&&b" gives two
	 * parameters. Splits each piece at the first '=' only, so "x=a=b" gives name x with value
	 * "a=b", and a bare "b" gets "". Malformed % escapes make URLDecoder throw, and
	 * getParameterMap catches that.
	 */
	private void parseParms(String line, String encoding) throws Exception {
		String[] pairs = line.split("\\&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() >= 1) {
				String[] fields = pairs[i].split("=",2);
				String name = URLDecoder.decode(fields[0], encoding);
				String value;
				if (fields.length > 1) {
					// parameter was specified with a value
					value = URLDecoder.decode(fields[1], encoding);
				} else {
					// parameter was specified as a name only
					value = "";
				}

				// Intercept this parameter value.
				value = ValdelinHacks.fixParamValue(name, value, subscriptionId);
				
				// A repeated name grows its array by one, keeping order: "a=1&a=2" gives
				// ["1","2"].
				if (parmMap.containsKey(name)) {
					String[] values = parmMap.get(name);
					String[] newValues = new String[values.length + 1];
					System.arraycopy(values, 0, newValues, 0, values.length);
					newValues[values.length] = value;
					parmMap.put(name, newValues);
				}
				else {
					String newValues[] = new String[1];
					newValues[0] = value;
					parmMap.put(name, newValues);
				}
			}
		}		
	}

	/**
	 * Adapts the key set's iterator to the Enumeration that getParameterNames must return.
	 */
	public class parameterNamesResult implements Enumeration {
		private Iterator i = null;
		public parameterNamesResult(Set s) {
			i = s.iterator();
		}
		
		public boolean hasMoreElements() {
			return i.hasNext();
		}
	
		public Object nextElement() {
			return i.next();
		}
	}

	/**
	 * @return BufferedServletInputStream, a wrapped ServletInputStream
	 *         that can be reread without re-fetching the data from the network
	 */
	@Override
	public BufferedServletInputStream getInputStream() throws IOException {
		return is;
	}

	@Override	
	public String getParameter(String name) {
		if (customParmMap) {
			String[] values = getParameterValues(name);
			if (null != values) {
				// Body values are parsed before query values, so a name in both returns the body's
				// value.
				return values[0];
			}
			return null;
		}
		return super.getParameter(name);
	}

	@Override
	public Map getParameterMap() {
		if (customParmMap) {
			try {
				if (parmMap == null) {
					parmMap = new HashMap<String,String[]>();
	
					if (parseBody) {
						BufferedServletInputStream bis = getInputStream();
						ByteArrayOutputStream bwrite = new ByteArrayOutputStream();
						// The body is copied out and the stream rewound, so the servlet further
						// down can still read it from the start.
						IOUtils.copy(bis, bwrite);
						bis.resetToBeginning();
						this.parseParms(bwrite.toString(paramEncoding), paramEncoding);
					}
	
					// Now iterate through the query string.
					String queryString = super.getQueryString();
					if (queryString != null) {
						this.parseParms(queryString, "UTF8");
					}
	
					// Number of parameters
					Integer paramCount = parmMap.values().size();
					// values().size() counts distinct names, not values, so "a=1&a=2" counts as 1.
					if (paramCount > 200) {
			            LOG.warn("[" + subscriptionId + "] number of params > 200 count=" + paramCount);
					}
				}
				return(parmMap);
			}
			catch (Exception e) {
				LOG.error("parsing of custom Param Map failed: " + e.toString());
				// Later calls skip the custom map and use the container's parameters.
				customParmMap = false;
			}
		}
		return super.getParameterMap();
	}
	
	@Override
	public Enumeration getParameterNames() {
		if (customParmMap) {
			return new parameterNamesResult(this.getParameterMap().keySet());
		}
		return super.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name) {
		if (customParmMap) {
			// Null when the name was not present.
			return (String[]) this.getParameterMap().get(name);
		}
		return super.getParameterValues(name);
	}
}
