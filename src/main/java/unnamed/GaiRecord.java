package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import wc.utils.gai.gaiFieldData;

/**
 * A GaiRecord is the data set necessary to populate the actual store
 * represented by an interface.  Each GAI record, which represents a standard
 * line of text from the text data store, is represented by a series of
 * key-value pairs represented by a Map.
 */
public final class GaiRecord {
	
	/** Key for all data to store in text database. */
	private static final String DATA_KEY = "gaiData";
	
	/** All fields of the record.  Map<String,String>. */
	private HashMap<String,String> fields;
		
	/**
	 * Constructs a new GAI Record.
	 */
	public GaiRecord() {
		final String methodName = "GaiRecord";
		
		// Initialize the fields
		fields = new HashMap<String,String>();
	}
	
	/**
	 * Constructs a new GAI Record by copy.
	 * @param gaiRecord the GaiRecord from which to copy data.
	 */
	public GaiRecord(GaiRecord gaiRecord) {
	    // A new map is used so later putField calls on either record do not affect the other. The
	    // values are Strings, which are immutable, so copying the entries is enough.
	    fields = new HashMap<String,String>();
	    fields.putAll(gaiRecord.fields);
	}
	
	/**
	 * Parses a string into a GaiRecord.
	 * @param str the String to parse into a GaiRecord.
	 * @return the Record parsed from the String.
	 */
	public static GaiRecord parseLine(String str) {
		final String methodName = "parseLine";
		
		// create a new GaiRecord object to build record
		GaiRecord gaiRecord = new GaiRecord();
		
		// store line in lineTemp stringtokenizer
		StringTokenizer lineTemp = new StringTokenizer(str, "|");
		
		// Create string array that will contain the elements in the line
		// split in tokens based on the | delimiter
		String [] values = new String[lineTemp.countTokens()];
		
		// loop through tokens
		// GET VALUES NOT ATTRIBUTES	
		int i = 0;
		while (lineTemp.hasMoreTokens()) {	
			// put tokens in a string array
			values[i++] = lineTemp.nextToken();
		}
		
		// cycle through the fields
		gaiFieldData fieldData;
		Iterator iterator = GaiFields.getInstance().iterator();
		while(iterator.hasNext()) {
			fieldData = (gaiFieldData) iterator.next();
		
			// Each required field gets its default first, so it still has a value when its
			// position lies beyond the tokens on the line. A token at that position then
			// overwrites the default. An optional field with no token stays absent.
			if (!fieldData.fieldOptionalGet()) {
				gaiRecord.putField(fieldData.fieldNameGet(), fieldData.fieldDefaultGet());
			}
			
			// if within range of provided tokens
			if(fieldData.fieldPositionGet() < values.length && 
			   fieldData.fieldPositionGet() >= 0) {
				
				// retrieve values from string array
				gaiRecord.putField(fieldData.fieldNameGet(), values[fieldData.fieldPositionGet()]);

			} // end if no more values
			
		}
		
		return gaiRecord;
	}
	
	/**
	 * Parses a string into a GaiRecord.  Skips any field whose position lies
	 * outside the tokens on the line, and any field not in the given names.
	 * @param str the String to parse into a GaiRecord.
	 * @param names the names of the fields to take over.
	 * @return the Record parsed from the String.
	 */
	public static GaiRecord parseLineWithNames(String str, String[] names) {
		final String methodName = "parseLine";
		
		// create a new GaiRecord object to build record
		GaiRecord gaiRecord = new GaiRecord();
		
		// store line in lineTemp stringtokenizer
		StringTokenizer lineTemp = new StringTokenizer(str, "|");
		
		// Create string array that will contain the elements in the line
		// split in tokens based on the | delimiter
		String [] values = new String[lineTemp.countTokens()];
		
		// loop through tokens
		// GET VALUES NOT ATTRIBUTES	
		int i = 0;
		while (lineTemp.hasMoreTokens()) {	
			// put tokens in a string array
			values[i++] = lineTemp.nextToken();
		}
		
		// cycle through the fields
		gaiFieldData fieldData;
		Iterator iterator = GaiFields.getInstance().iterator();
		while(iterator.hasNext()) {
			fieldData = (gaiFieldData) iterator.next();
		
			// if outside range of provided tokens
			if(fieldData.fieldPositionGet() >= values.length || 
			   fieldData.fieldPositionGet() < 0) {
				continue;
			}
			
			// Skip anything not in our names list.
			boolean contained = false;
			for (int idx = 0; idx < names.length; idx++) {
				if (fieldData.fieldNameGet().equals(names[idx])) {
					contained = true;
					break;
				}
			}
			if (!contained) {
				continue;
			}
			
			// still has some values
			gaiRecord.putField(fieldData.fieldNameGet(), values[fieldData.fieldPositionGet()]);
		}
		
		return gaiRecord;
	}
	
	/**
	 * Add a new value.
	 * 
     * @param name the name of the field.
     * @param value the value of the field.
	 */
	public void putField(String name, String value) {
		final String methodName = "addField";
		
		fields.put(name, value);
	}

	/**
	 * Get value of the passed field.
	 * 
     * @param name the name of the field.
	 * @return the value of the field.
	 */
	public String getField(String name) {
		final String methodName = "getField";
		
		// Returns null for a field that was never put.
		return fields.get(name);
	}
	
	/**
	 * Outputs a string representation of the record.
	 * 
	 * @return a String representation of the record.
	 */
	@Override
	public String toString() {
		final String methodName = "toString";
		
		StringBuffer rec = new StringBuffer();

		// Create buffer
		rec.append("{");
		
		// cycle through the values in the map
		Iterator iterator = fields.entrySet().iterator();
		Map.Entry pairs;
		while(iterator.hasNext()) {
			pairs = (Map.Entry) iterator.next();
			rec.append(pairs.getKey());
			rec.append("=");
			rec.append(pairs.getValue());
			// Adds the separator only between entries, so there is no trailing ", ".
			if(iterator.hasNext()) {
				rec.append(", ");
			}
		}
		
		rec.append("}");
		
		return (rec.toString());
	}
	
	/**
	 * Converts GaiRecord to a String, suitable for adding to a file.
	 * 
	 * @return a String that represents this GaiRecord.
	 */
	public String toFileString() {
		final String methodName = "toFileString";

		StringBuffer buff = new StringBuffer();
		
		gaiFieldData fieldData;
		Iterator iterator = GaiFields.getInstance().iterator();
		while(iterator.hasNext()) {
			fieldData = (gaiFieldData) iterator.next();
			
			// Optional fields are never written, so the line holds one column per required field,
			// in registry order.
			if (fieldData.fieldOptionalGet()) {
				continue;
			}

			String value = fields.get(fieldData.fieldNameGet());
			// A missing or empty value falls back to the field default. Without a default, the
			// literal "ERROR" fills the column so the column count stays the same.
			if(value != null && !value.equals("")) {
				buff.append("|");
				buff.append(value);
			} else if(fieldData.fieldDefaultGet() != null) {
				buff.append("|");
				buff.append(fieldData.fieldDefaultGet());
			} else {
				buff.append("|ERROR");
			}
		}	
		// Every column is preceded by "|", so dropping the first character removes only the
		// leading one. For example, "|a|b" becomes "a|b". With no required fields the buffer is
		// empty and substring(1) throws.
		return (buff.substring(1));
	}
	
	/**
	 * Check if the record has a valid uid.
	 * @return true if record has a valid uid.
	 */
	public boolean hasUid() {
	    // A uid of "0" counts the same as a missing uid.
	    return getField("uid") != null && !"0".equals(getField("uid")); 
	}
	
	/**
	 * Get the fields of the records.
	 * @return The fields of this record.
	 */
	public HashMap<String,String> getFields() {
	    // Returns the live map, so changes made through it change this record.
	    return fields; 
	}
	
	/**
	 * Checks the record for the existence of a specific value.
	 * @param field The field for which to check existence.
	 * @return true if the field exists.
	 */
	public boolean hasField(String field) {
	    return fields.containsKey(field); 
	}
}
