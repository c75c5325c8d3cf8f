package unnamed;

/**
 * Sets one field of every record to the same value: "source" is the logfile the record came from,
 * "identity" the key of the device or customer it is imported for; any other name is kept in the
 * record's extras.
 */
public class ConstantFieldStage implements EventFilter {
	private final String field;
	private final String value;

	public ConstantFieldStage(String field, String value) {
		this.field = field;
		this.value = value;
	}

	@Override
	public boolean filter(MetricLogRecord event) {
		switch (field) {
		case "source":
			event.setSource(value);
			break;
		case "identity":
			event.getInfo().setIdentityKey(value);
			break;
		default:
			event.getExtras().put(field, value);
		}
		return true;
	}
}
