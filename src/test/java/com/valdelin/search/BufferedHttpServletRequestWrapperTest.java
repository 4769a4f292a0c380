/*
 * Tests BufferedHttpServletRequestWrapper for client demo: it should join form-body and
 * query-string parameters, leave the body readable, and switch between its own map and the
 * container's.
 */
package com.valdelin.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class BufferedHttpServletRequestWrapperTest {

	@Test
	public void formBodyAndQueryStringMakeOneParameterMap() throws Exception {
		// The encoded q decodes to {!lucene}title:köln, and the test expects the wrapper to return
		// it without the {!lucene} prefix.
		String form = "fq=a&q=%7B!lucene%7Dtitle%3Ak%C3%B6ln&rows=10";
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getContentType()).thenReturn("application/x-www-form-urlencoded; charset=UTF-8");
		when(request.getCharacterEncoding()).thenReturn("UTF-8");
		when(request.getInputStream()).thenReturn(
				new BufferedServletInputStream(new ByteArrayInputStream(form.getBytes("UTF-8")), 1024));
		when(request.getQueryString()).thenReturn("numTerms=1&fq=b");
		when(request.getParameter("q")).thenReturn("from container");
		BufferedHttpServletRequestWrapper wrapper = new BufferedHttpServletRequestWrapper(request, "demo");

		assertEquals("title:köln", wrapper.getParameter("q"));
		// numTerms=1 comes in the query string, yet the wrapper is expected to report 0.
		assertEquals("0", wrapper.getParameter("numTerms"));
		assertArrayEquals(new String[] { "a", "b" }, wrapper.getParameterValues("fq"));
		assertEquals(form, IOUtils.toString(wrapper.getInputStream(), "UTF-8"));

		wrapper.turnOffCustomParmMap();
		assertEquals("from container", wrapper.getParameter("q"));
		// The body was already read to its end, so it is rewound before the custom map is turned
		// on again.
		wrapper.getInputStream().resetToBeginning();
		wrapper.turnOnCustomParmMap();
		assertEquals("title:köln", wrapper.getParameter("q"));
	}
}
