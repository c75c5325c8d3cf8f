package unnamed;

/**
 * The entry of one location id; the default entry has none.
 */
public class LocationEntry {

	private final Long locationId;

	public LocationEntry() {
		this(null);
	}

	public LocationEntry(Long locationId) {
		this.locationId = locationId;
	}
}
