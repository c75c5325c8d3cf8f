/*
 * Reads and writes line-based "key=value" configuration files where lines starting with "#" are
 * comments. The static methods each open the file through the shared FileOperations instance and
 * scan it: searchParameter stops at the first matching key, loadParameterVector fills one slot per
 * requested keyword, and setParameter rewrites the file in place. The instance methods read a
 * whole file into the properties map, which getProperty, getPropertyQuiet and describeProperties
 * then read. loadProperties or loadPropertiesWithSeparator must therefore run before those three,
 * because the map is only created there.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import wc.utils.logging.logging;

public class ConfigParameters {
	private static final String logTag = "utilParameter";
	private static final String separator = "=";
	/**
	 * One FileOperations object shared by every static and instance call; each call makes its own
	 * FileHandle, so no file state is kept between calls.
	 */
	private static FileOperations fileOps = new FileOperations();
	/**
	 * Filled by loadPropertiesWithSeparator with trimmed keys and values; null until that method
	 * has run once.
	 */
	private HashMap<String, String> properties;
	
	public static String getParameter(String filename,String keyword) {
		return searchParameter(separator,filename,keyword);
	}
	
	/**
	 * Returns the trimmed value of the first non-comment, non-blank line whose key matches
	 * keyword, or "" when there is no match or the file cannot be opened. An empty value on a
	 * matching line does not end the scan, so a later line with the same key can still supply a
	 * value.
	 */
	public static String searchParameter(String separator,String filename,String keyword) {
		String methodName = "get";
		String value = "";

		FileHandle fileHandle = new FileHandle(filename);
		if (fileOps.openForReading(fileHandle)) {
			String line = "";
			line = fileOps.readLine(fileHandle);
			// The loop also ends as soon as value is non-empty, so later duplicate keys are never
			// read.
			while(((line != null)) & (value.equals("")) ) {
				if (!line.startsWith("#") ) {
					if (!line.equals(""))  {
						value = matchParameter(separator,line,keyword);
						if (value != null) {
							if (!value.equals("")) {
								break;
							}
						}
					}
				}
				line = fileOps.readLine(fileHandle);
			}
			if ( !fileOps.closeReader(fileHandle) ) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag,methodName,"ERROR:Could not close configuration file(" + fileHandle.getFilename() + ")");
				}
			}
		}
		else {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag,methodName,"ERROR:Could not open configuration file(" + fileHandle.getFilename() + ")"); 
			}
		}
		return(value);
	}

	/**
	 * The token at position 1 is trimmed and compared with keyword, and the token at position 2 is
	 * trimmed to become the value. The method returns "" both for a key that does not match and
	 * for a matching key with no value.
	 */
	public static String matchParameter(String separator,String line,String keyword) {
		String value = "";
		String testData = StringUtils.getTokenAt(line,separator,1);
		if ( testData != null) {
			if (testData.trim().equals(keyword)) {
				testData = StringUtils.getTokenAt(line,separator,2);
				if (testData != null) {
					value = testData.trim();
				}
				else {
					value = "";
				}
			}
		}
		return(value);
	}
	
	public static Vector getParameterVector(String filename,Vector keywords) {
		return(loadParameterVector(separator,filename,keywords));
	}
	
	/**
	 * Returns a Vector with one slot per keyword, in the same order, holding the raw value text
	 * for that key or the string "EMPTY". It returns null if the file cannot be opened, and a
	 * partly filled Vector if an exception is thrown while reading.
	 */
	public static Vector loadParameterVector(String separator,String filename,Vector keywords) {
		String methodName = "get";
		Vector valueVector = null;
		try {
			FileHandle fileHandle = new FileHandle(filename);
			if (!fileOps.openForReading(fileHandle)) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag,methodName,"ERROR:Could not open configuration file(" + fileHandle.getFilename() + ")"); 
				}
			}
			else {
				// "EMPTY" marks keywords not found, so callers can tell them apart from a match;
				// the slots are filled before reading so setElementAt always has a valid index.
				valueVector = new Vector();
				for (int j=0;j<keywords.size();j++) {
					valueVector.addElement("EMPTY");
				}
				Object[] matchResult = new Object[2];

				String line = "";
				line = fileOps.readLine(fileHandle);

				while(line != null) {
					if (!(line.startsWith("#") | line.equals("") )) {
						matchResult = matchParameterIndex(separator,line,keywords);
						if (((String)matchResult[0]) != null) {
							// A key that appears more than once is overwritten each time, so the
							// last occurrence in the file wins.
							valueVector.setElementAt((String)matchResult[0],((Integer)matchResult[1]).intValue() );
						}
					}
					line = fileOps.readLine(fileHandle);
				}
				if ( !fileOps.closeReader(fileHandle) ) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag,methodName,"ERROR:Could not close configuration file(" + fileHandle.getFilename() + ")");
					}
				}
			}
		}
		catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag,methodName,"ERROR:" + e.toString());
			}
		}
		return(valueVector);
	}

	/**
	 * Returns {value, index}: the untrimmed token at position 2 and the keyword's index in
	 * keywords, or {null, -1} when the key is absent or its value is missing or empty. Only the
	 * key side is trimmed before the indexOf lookup.
	 */
	public static Object[] matchParameterIndex(String separator,String line,Vector keywords) {
		String testData = "";
		int index = -1;
		testData = StringUtils.getTokenAt(line,separator,1);
		Object[] results = new Object[2];
		results[0] = null;
		results[1] = new Integer(-1);
		if ( testData != null) {
			index = keywords.indexOf(testData.trim());
			if (index >= 0) {
				testData = StringUtils.getTokenAt(line,separator,2);
				if ( testData == null) {
					results[0] = null;
					results[1] = new Integer(-1);
				}
				else {
					if (testData.equals("")) {
						results[0] = null;
						results[1] = new Integer(-1);
					}
					else {
						results[0] = testData;
						results[1] = new Integer(index);
					}
				}
			}
		}
		return(results);
	}

	/**
	 * If the file does not exist, it is created holding just "tag=value". Otherwise the file is
	 * copied to filename + ".ORG" and that copy is read back while the original is rewritten.
	 * Comment lines are copied unchanged, a line whose position-1 token equals tag exactly
	 * (untrimmed) is replaced by "tag=value", and if no line matched, the pair is appended at the
	 * end. Returns false if the create, the copy or either open fails.
	 */
	public static boolean setParameter(String filename,String tag,String value) {
		String methodName = "set";
		String tempName = filename + ".ORG";
		boolean setOk = true;		
		FileHandle fileHandle = new FileHandle(filename); 
		if (!fileOps.fileExists(filename)) {
			if (!fileOps.createFileWithContent(filename,tag + "=" + value,true) ) {
				setOk = false;
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag,"set","ERROR:Could not create configuration file(" + filename + ") to temp file.");
				}
			}
		}
		else {
			if (!fileOps.copyFile(filename,tempName)) {
				setOk = false;
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag,"set","ERROR:Could not copy configuration file(" + filename + ") to temp file.");
				}
			}
			else {
				FileHandle tempFileHandle = new FileHandle(tempName);
				FileHandle newFileHandle = new FileHandle(filename);

				fileOps.openForReading(tempFileHandle);		
				fileOps.openForWriting(newFileHandle,true);		

				// Both handles are checked before any writing, so a failed open leaves the rewrite
				// loop unrun.
				if (tempFileHandle.isBufferedReaderNull()) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag,"set","ERROR:Could not open temp configuration file(" + tempName + ")"); 
					}
					setOk = false;
				}
				if (newFileHandle.isWriterNull()) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag,"set","ERROR:Could not open configuration file(" + filename + ")"); 
					}
					setOk = false;
				}
				if (setOk) {
					boolean setFound = false;
					String line = "";
					line = fileOps.readLine(tempFileHandle);
					while (line != null) { 
						if (line.startsWith("#") ) { 
							fileOps.writeLine(line,newFileHandle);
						}
						else {
							String testData = StringUtils.getTokenAt(line,"=",1);
							if (testData != null) { 
								if (!testData.equals(tag)) {
									fileOps.writeLine(line,newFileHandle);
								}
								else {
									fileOps.writeLine(tag + "=" + value,newFileHandle);
									setFound = true;
								}
							}
						}
						line = fileOps.readLine(tempFileHandle);
					}
					if (!setFound) {
						fileOps.writeLine(tag + "=" + value,newFileHandle);
					}
					if ( !fileOps.closeReader(tempFileHandle) ) {
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(logTag,"set","ERROR:Could not close configuration file(" + tempName + ")");
						}
					}			
					if ( !fileOps.closeWriter(newFileHandle) ) {
						if (logging.getInstance().perrReady()) {
							logging.getInstance().perr(logTag,"set","ERROR:Could not close configuration file(" + filename + ")");
						}
					}			
				}
			}
		}
		return(setOk);
	}

	public boolean loadProperties(String filename) {
		return(loadPropertiesWithSeparator(filename,separator));
	}
	
	/**
	 * Splits each non-comment line at the first occurrence of separator, so "a=b=c" stores key "a"
	 * with value "b=c". Lines without the separator are skipped. Each call replaces the map. The
	 * result is true only when at least one entry was stored, so an empty or unopenable file gives
	 * false.
	 */
	public boolean loadPropertiesWithSeparator(String filename,String separator) {
		String methodName = "loadProperties";
		boolean loadOk = false;
		try {
			properties = new HashMap<String, String>();
		    FileHandle fileHandle = new FileHandle(filename);
			fileOps.openForReading(fileHandle);
			if (fileHandle.isBufferedReaderNull()) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag,methodName, "ERROR:Could not open filename(" + filename + ")");
				}
			}
			else {
				String newLine = "";
				newLine = fileOps.readLine(fileHandle);
				while ((newLine != null)) {
					if (!newLine.startsWith("#")) {
						int pos = newLine.indexOf(separator);
						if (pos > -1)  {
							String key = newLine.substring(0,pos);
							String value = newLine.substring(pos+1,newLine.length());
							if ((key != null) && (value != null)) {
								properties.put(key.trim(), value.trim());
							}							
						}
					}
					newLine = fileOps.readLine(fileHandle);
				}
			}        
			fileOps.closeReader(fileHandle);
			if (properties.size() > 0) {
				loadOk = true;
			}
		}
		catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(logTag,methodName,e);
			}
		}
		return(loadOk);
	}
	
	/**
	 * Returns the stored value, or defaultValue after logging an error when the key is absent;
	 * keys must match the trimmed form stored by the loader.
	 */
	public String getProperty(String key,String defaultValue) {
		String methodName = "getProperty";
		String value = defaultValue;
		if (!properties.containsKey(key)) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag,methodName, "ERROR:keyword(" + key +") not found. using default(" + value +")");
			}
		}
		else {
			value = properties.get(key);
		}
		return(value);
	}
	
	/**
	 * Produces one "key(value)" line per entry in HashMap iteration order, which is not the file's
	 * order.
	 */
	public String describeProperties() {
		String methodName = "toStringProperties";
		StringBuffer buffer = new StringBuffer();
		try {
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				buffer.append(entry.getKey() +"(" + entry.getValue()+")\n");
			}
		}
		catch (Exception e) {
        }
		return(buffer.toString());
	}
	
	/**
	 * Same lookup as getProperty, but the missing-key message is logged only when both the pmed
	 * and perr log levels are ready.
	 */
	public String getPropertyQuiet(String key,String defaultValue) {
		String methodName = "getPropertyQuiet";
		String value = defaultValue;
		if (!properties.containsKey(key)) {
			if (logging.getInstance().pmedReady()) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag,methodName, "ERROR:keyword(" + key +") not found. using default(" + value +")");
				}
			}
		}
		else {
			value = properties.get(key); 
		}
		return(value);
	}

}
