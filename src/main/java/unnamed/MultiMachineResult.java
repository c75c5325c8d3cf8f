package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The answers of several machines to one array request, by machine name.
 */
public class MultiMachineResult implements CommunicationResult {
	private final Map<String, String> results;

	public MultiMachineResult(Map<String, String> results) {
		this.results = new HashMap<>(results);
	}

	/** The machine's answer, or null when it gave none. */
	public String getResult(String machineName) {
		return results.get(machineName);
	}
}
