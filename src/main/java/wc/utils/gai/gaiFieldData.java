/*
 * Holds the description of one GAI field: its name, description, position, default value and
 * optional flag. compareTo orders fields by ascending position, so sorting a collection of them
 * lays the fields out in column order. String overloads let position and the optional flag be set
 * from parsed text.
 */
package wc.utils.gai;

import unnamed.ConfigParser;

public final class gaiFieldData implements Comparable {

	// Debug Section.
	private static final String CURRENT_CLASS_NAME = "gaiFieldData";

	// GAI attributes for a field.
	private String fieldName;
	private String fieldDescription;
	private int fieldPosition;
	private String fieldDefault;
	private boolean fieldOptional;

	public gaiFieldData() {
		// The no-argument form starts with position -1, empty name and description, no default,
		// and not optional.
		this("", "", -1, null, false);
	}
	public gaiFieldData(String fName, String fDesc, int fPos, String fDefault, 
		boolean fOptional) {
		final String methodName = "gaiFieldData";

		this.fieldName = fName;
		this.fieldDescription = fDesc;
		this.fieldPosition = fPos;
		this.fieldDefault = fDefault;
		this.fieldOptional = fOptional;
	}

	/**
	 * Only position, name and description appear in the result; default and optional are left out.
	 */
	public String toString() {
		final String methodName = "toString";

		StringBuffer sb = new StringBuffer();
		sb.append("Position (");
		sb.append(fieldPosition);
		sb.append("), Name (");
		sb.append(fieldName);
		sb.append("), Description (");
		sb.append(fieldDescription);
		sb.append(")");

		return sb.toString();
	}

	// Comparable Methods.
	public int compareTo(Object obj) {
		final String methodName = "compareTo";
		
		// Any object that is not a gaiFieldData, null included, compares as -1, so this field
		// sorts before it.
		int result = -1;
		if(obj instanceof gaiFieldData) {
			gaiFieldData comp = (gaiFieldData)obj;

			// Example: this position 2 against comp position 5 gives -1; this position 5 against
			// comp position 2 gives 1.
			if(comp.fieldPositionGet() < this.fieldPosition) {
				result = 1;
			} else if (comp.fieldPositionGet() > this.fieldPosition) {
				result = -1;
			} else {
				result = 0;
			}
		}

		return result;
	}

	// Mutator Methods.
	public void fieldNameSet(String fieldName) {
		this.fieldName = fieldName;
	}
	public void fieldDescriptionSet(String fieldDescription) {
		this.fieldDescription = fieldDescription;
	}
	public void fieldPositionSet(int fieldPosition) {
		this.fieldPosition = fieldPosition;
	}
	public void fieldPositionSet(String fieldPosition) {
		// Text that cannot be parsed gives -1, as passed to parseIntOr, which matches the
		// no-argument constructor's position.
		int iVal = ConfigParser.parseIntOr(-1, fieldPosition);
		this.fieldPositionSet(iVal);
	}
	public void fieldDefaultSet(String fieldDefault) {
		this.fieldDefault = fieldDefault;
	}
	public void fieldOptionalSet(boolean fieldOptional) {
		this.fieldOptional = fieldOptional;
	}
	public void fieldOptionalSet(String fieldOptional) {
		// Any value other than "true", in any letter case, sets false; a null argument throws
		// NullPointerException.
		this.fieldOptional = fieldOptional.equalsIgnoreCase("true");
	}

	// Accessor Methods.
	public String fieldNameGet() {
		return this.fieldName;
	}
	public String fieldDescriptionGet() {
		return this.fieldDescription;
	}
	public int fieldPositionGet() {
		return this.fieldPosition;
	}
	public String fieldDefaultGet() {
		return this.fieldDefault;
	}
	public boolean fieldOptionalGet() {
		return this.fieldOptional;
	}
}
