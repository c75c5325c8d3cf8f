package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HttpResponse2Test {

	private static HttpResponse2 parse(String... lines) {
		HttpResponse2 response = new HttpResponse2();
		for (String line : lines) {
			response.addLine(line);
		}
		return response;
	}

	@Test
	void aSiteResponseTellsHowItsBodyIsSent() {
		HttpResponse2 chunked = parse("HTTP/1.1 200 OK", "Transfer-Encoding: chunked", "Content-Type: text/plain");
		assertEquals("200", chunked.getStatusCode());
		assertTrue(chunked.isChunked());
		assertTrue(chunked.hasBody());

		HttpResponse2 byLength = parse("HTTP/1.1 200 OK", "Content-Length: 5", "X-Folded: a", " b");
		assertFalse(byLength.isChunked());
		assertEquals(5, byLength.getContentLength());
		assertEquals("a\r\n b", byLength.getHeader("x-folded"));

		assertFalse(parse("HTTP/1.1 304 Not Modified", "Content-Type: text/plain").hasBody());
		assertEquals(-1, parse("HTTP/1.1 200 OK").getContentLength());
	}
}
