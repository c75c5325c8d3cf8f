package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The stack trace of an error as text, for the console's error replies.
 */
public final class TraceFormatter
{
	private TraceFormatter()
	{
	}

	public static String format(Throwable t)
	{
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
