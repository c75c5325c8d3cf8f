/*
 * Wraps a query and rewrites only its path, setting the scroll query parameter to the given value.
 * Method and body come unchanged from the wrapped query.
 */
package unnamed;

public class ScrollIdOverrideRequest implements Query {

	private final Query delegate;
	private String scrollId;
	public ScrollIdOverrideRequest(Query delegate) {
		this.delegate = delegate;
	}
	public ScrollIdOverrideRequest(Query delegate, String scrollId) {
		this.delegate = delegate;
		this.scrollId = scrollId;
	}
	@Override
	public String getPath() {
		//Inserts the scroll string
		var p = delegate.getPath();
		// With the one-argument constructor the value is null, and the path passes through
		// unchanged.
		if (scrollId == null) {
			return p;
		}
		// There are three cases. An existing scroll= after the '?' has its value replaced up to
		// the next '&'. A '?' without scroll= gets one appended. A path with no '?' gets
		// "?scroll=" added. For example, "_search?a=1" becomes "_search?a=1&scroll=2m", and
		// "_search?scroll=1m&a=1" becomes "_search?scroll=2m&a=1".
		var qIdx = p.indexOf('?');
		if (qIdx > 0) {
			var idx = p.indexOf("scroll=", qIdx);
			if (idx > 0) {
				var nextIdx = p.indexOf('&', idx);
				return String.format("%sscroll=%s%s", p.substring(0, idx), scrollId, nextIdx > 0 && nextIdx<p.length() ? p.substring(nextIdx): "");
			}
			return String.format("%s%sscroll=%s", p, p.endsWith("?") ? "":"&", scrollId);
		} else {
			return p + "?scroll=" + scrollId;
		}
		
	}

	@Override
	public String getMethod() {
		return delegate.getMethod();
	}

	@Override
	public String getBody() throws QueryException {
		return delegate.getBody();
	}

}
