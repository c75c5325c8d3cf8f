/*
 * Holds the text-file import settings parsed from the import.xml path and exposes them through one
 * eagerly created shared instance. The constructor makes sure the configuration directory exists
 * and then parses the file. parseData rebuilds textfileImports from the objects the parser hands
 * to onObjectComplete and makes the first one currentImport. setImport replaces the settings in
 * memory, and saveToDisk writes the whole list back as XML. defaultImport and defaultAppliance
 * build preset configurations without storing them.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;

import wc.utils.ad.adManager;
import wc.utils.gai.gaiImportApplianceData;
import wc.utils.gai.gaiImportTextfileData;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Manages the configured import text-file settings.
 */
public final class ImportTextfileManager extends XmlObjectReader
{
	private static final String logSource = "gaiImportTextfileManager";
	private final String importFilePath;
	//import configuration xml
	private static final String gaiXmlPath = utilProductPaths.createGaiPath("import.xml");
	/**
	 * Filled through onObjectComplete while super.parseData() runs. Only the first entry becomes
	 * currentImport.
	 */
	private ArrayList<gaiImportTextfileData> textfileImports;
	//the first configured import
	private gaiImportTextfileData currentImport = null;
	/**
	 * This classes singleton instance.
	 */
	private static ImportTextfileManager instance = new ImportTextfileManager();

	/**
	 * @return the singleton instance of this class.
	 */
	public static ImportTextfileManager getInstance()
	{
		return instance;
	}

	/**
	 * Private constructor for a singleton.
	 */
	private ImportTextfileManager()
	{
		// gaiXmlPath is declared above instance, so static initialization has already set it by
		// the time the eager singleton is built and reaches this call.
		super(gaiXmlPath);
		importFilePath = utilProductPaths.createDbPath("import.txt");
		textfileImports = new ArrayList<gaiImportTextfileData>();
		final String functionName = "constructor";
		try
		{
			// A SecurityException here also skips parseData. The list stays empty and currentImport
			// stays null.
			File gaiDir = new File(utilProductPaths.getGaiDirectory());
			if (!gaiDir.exists())
				gaiDir.mkdirs();
			parseData();
		}
		catch (SecurityException sx)
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(logSource, functionName, "ERROR: Unable to create dirs (" + utilProductPaths.getGaiDirectory() + "):" + sx.toString() + ")");
		}
	}

	@Override
	public boolean parseData()
	{
		final String functionName = "parseData";
		// The list is reset first because onObjectComplete only appends. Parsing again into the
		// old list would keep the previous entries.
		textfileImports = new ArrayList<gaiImportTextfileData>();
		boolean retval = super.parseData();
		if (!textfileImports.isEmpty())
		{
			currentImport = textfileImports.get(0);
			// When onlyAddNewGet is set, the parsed list is written straight back, rewriting the
			// file in the <TOP> wrapper that saveToDisk produces.
			if (adManager.getInstance().onlyAddNewGet())
			{
				saveToDisk();
			}
		}
		else
		{
			// With no entries, currentImport is cleared even if it was set before. The parser's
			// result is still returned as it came.
			currentImport = null;
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(logSource, functionName, "WARNING: No textfile import configured");
		}
		return retval;
	}

	@Override
	public void onObjectComplete(Object o)
	{
		if (o instanceof gaiImportTextfileData)
		{
			// Objects of any other type are ignored.
			textfileImports.add((gaiImportTextfileData) o);
		}
	}

	/**
	 * Write out the current import configuration.
	 */
	public void saveToDisk()
	{
		final String functionName = "toDisk";
		FileUtil fs = new FileUtil();
		StringBuffer sb = new StringBuffer();
		// Every entry in textfileImports is written, not just currentImport, inside one <TOP>
		// element.
		sb.append("<TOP>\n");
		for (gaiImportTextfileData idata : textfileImports)
		{
			sb.append(idata.toXml());
		}
		sb.append("</TOP>\n");
		if (fs.writeFile(gaiXmlPath, sb.toString(), true))
		{
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(logSource, functionName, "OK: Saved import configuration to disk (" + gaiXmlPath + ")");
		}
		else
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(logSource, functionName, "ERROR: Could not store import information to disk (" + gaiXmlPath + ")");
		}
	}

	/**
	 * A non-null import changes memory only and needs a later saveToDisk to persist. A null import
	 * deletes the file at once and leaves both the list and currentImport empty.
	 */
	public void setImport(gaiImportTextfileData newImport)
	{
		//brutal, it clears existing imports.
		textfileImports.clear();
		if (newImport != null)
		{
			textfileImports.add(newImport);
		}
		else
		{
			//deleting current import settings. delete the file.
			FileUtil.deleteFile(gaiXmlPath);
		}
		currentImport = newImport;
	}

	/**
	 * Builds a fresh configuration for import.txt in the database directory, split on "|", with
	 * user at token 1, parent1 at 2 and full name at 3. The remaining fields get -1, and nothing
	 * is stored.
	 */
	public gaiImportTextfileData defaultImport()
	{
		final String functionName = "defaultImportGet";
		gaiImportTextfileData retval = new gaiImportTextfileData();
		retval.importFileSet(importFilePath);
		retval.userTokenIndexSet(1);
		retval.fullnameTokenIndexSet(3);
		retval.emailTokenIndexSet(-1);
		retval.parent1TokenIndexSet(2);
		retval.parent2TokenIndexSet(-1);
		retval.parent3TokenIndexSet(-1);
		retval.parent4TokenIndexSet(-1);
		retval.parent5TokenIndexSet(-1);
		retval.parent6TokenIndexSet(-1);
		retval.delimiterSet("|");
		return retval;
	}

	/**
	 * Unlike defaultImport, the appliance preset reads "wcappliance" and maps all nine fields to
	 * tokens 1 through 9 in order.
	 */
	public gaiImportApplianceData defaultAppliance()
	{
		final String functionName = "defaultApplianceGet";
		gaiImportApplianceData retval = new gaiImportApplianceData();
		retval.importFileSet("wcappliance");
		retval.userTokenIndexSet(1);
		retval.fullnameTokenIndexSet(2);
		retval.emailTokenIndexSet(3);
		retval.parent1TokenIndexSet(4);
		retval.parent2TokenIndexSet(5);
		retval.parent3TokenIndexSet(6);
		retval.parent4TokenIndexSet(7);
		retval.parent5TokenIndexSet(8);
		retval.parent6TokenIndexSet(9);
		retval.delimiterSet("|");
		return retval;
	}

	/**
	 * @return the importFilePath
	 */
	public final String getImportFilePath()
	{
		return importFilePath;
	}

	/**
	 * @return the currentImport
	 */
	public final gaiImportTextfileData getCurrentImport()
	{
		return currentImport;
	}
}
