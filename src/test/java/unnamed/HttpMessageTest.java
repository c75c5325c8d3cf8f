package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HttpMessageTest {

	@Test
	void proxyRequestIsParsedAndBuiltWithTheCookieLast() {
		HttpMessage m = new HttpMessage();
		m.setFirstHeaderLine("GET http://example.test:8080/a/b?x=1 HTTP/1.1");
		m.addHeaderLine("Cookie: id=7");
		m.addHeaderLine("Host: example.test:8080");
		m.addHeaderLine("X-Long: one");
		m.addHeaderLine("\ttwo");

		assertEquals("GET", m.getMethod());
		assertEquals("example.test", m.getHostName());
		assertEquals(8080, m.getPortNumber());
		assertEquals("x=1", m.getQuery());
		assertEquals("one\r\n\ttwo", m.getHeaderRecord("x-long"));

		String built = m.build();
		assertTrue(built.startsWith(m.getFirstHeaderLine() + "\r\nHost: example.test:8080\r\n"), built);
		assertTrue(built.endsWith("\r\nCookie: id=7\r\n\r\n"), built);
	}

	@Test
	void aCookieIsFoundAndRemovedByItsWholeName() {
		HttpMessage m = new HttpMessage();
		m.addHeaderLine("Cookie: sid=1; sidx=2");
		assertEquals("1", m.getFromCookie("sid"));
		m.removeFromCookie("sid");
		assertEquals("sidx=2", m.getHeaderRecord("Cookie"));

		HttpHeader h = new HttpResponse2();
		h.setHeader("Cookie", "sid=1; sidx=2");
		assertEquals("1", h.getFromCookie("sid"));
		h.removeFromCookie("sid");
		assertEquals("sidx=2", h.getHeader("Cookie"));
	}
}
