/*
 * Plain holder for the three strings of one group mapping, which adConfigurationData collects
 * through groupMappingSet and writes as a nested block in toXml and through toString in its
 * profiler output.
 */
package wc.utils.ad;

public class GroupMappingConfig {

	private String fieldName;
	private String keyField;
	private String valueField;

	//
	// Constructors
	//

	public GroupMappingConfig(String valueField) {
		// Only valueField is set here; fieldName and keyField stay null until their setters run.
		this.valueField = valueField;
	}

	public GroupMappingConfig() {
	}

	//
	// Accessors
	//

	public String getFieldName() {
		return fieldName;
	}

	public void fieldNameSet(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getKeyField() {
		return this.keyField;
	}

	public void keyFieldSet(String keyField) {
		this.keyField = keyField;
	}

	public String getValueField() {
		return valueField;
	}

	public void valueFieldSet(String value) {
		this.valueField = value;
	}

	//
	// Utility Methods
	//

	/**
	 * Create a human-readable string.
	 * @return printable version of object
	 */
	@Override
	public String toString() {
		return "GroupMappingConfig{" +
				"fieldName=" + fieldName +
				", keyField=" + keyField +
				", valueField=" + valueField +
				'}';
	}
}
