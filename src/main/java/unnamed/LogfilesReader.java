/*
 * Collects the xmlLogfiles objects that the inherited reader hands to onObjectComplete while it
 * parses a file or stream, keeping one entry per equal object; getLogfiles returns what was
 * collected.
 */
package unnamed;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfiles;

public final class LogfilesReader
		extends
			XmlObjectReader
{
	private static final String	LOG_NAME	= "cfsXmlManagerReader";

	private HashSet<xmlLogfiles>	logfileSet	= new HashSet<xmlLogfiles>();

	public LogfilesReader(String filename)
	{
		super(filename);
	}

	public LogfilesReader(InputStream is)
	{
		super(is);
	}

	@Override
	public void onObjectComplete(Object obj)
	{
		final String method = "foundObject";

		// Objects of any other type are dropped without logging.
		if (!(obj instanceof xmlLogfiles))
			return;

		xmlLogfiles xl = (xmlLogfiles)obj;
		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(LOG_NAME, method, "FOUND (" + xl.aliasGet() +")");

		boolean match = false;
		// A linear scan with equals detects a duplicate so that it can be logged as an error
		// instead of added; the first entry seen is the one kept.
		Iterator<xmlLogfiles> it = logfileSet.iterator();
		while (it.hasNext())
		{
			xmlLogfiles xtmp = it.next();
			if (xtmp.equals(obj))
			{
				match = true;
				break;
			}
		}
		if (match == false)
		{
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(LOG_NAME, method, "ADDING ("+ xl.aliasGet() +")");
			logfileSet.add(xl);
		}
		else
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(LOG_NAME, method, "Duplicate entries do not add (" + xl.aliasGet() + ")");
		}
	}

	public HashSet<xmlLogfiles> getLogfiles()
	{
		// Returns the set itself, so changes made by the caller show up in this reader's set.
		return logfileSet;
	}
}
