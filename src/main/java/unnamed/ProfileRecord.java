/*
 * Mutable record with an id, JSON text, an optional ScheduleItem owner and a label.
 */
package unnamed;

public class ProfileRecord {

	/**
	 * Defaults are id -1, json "{}", no owner and an empty label. hasOwner stays false until
	 * setOwner gets a non-null value.
	 */
	private int id = -1;
	private String json = "{}";
	private ScheduleItem owner = null;
	private String label = "";

	public ProfileRecord() {}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public ScheduleItem getOwner() {
		return owner;
	}

	public void setOwner(ScheduleItem owner) {
		this.owner = owner;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean hasOwner() {
		return owner != null;
	}
}
