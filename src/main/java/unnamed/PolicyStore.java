/*
 * Generic store for policyData subtypes. It supports lookup by int key or by name, add, update,
 * remove, count, bulk import, registration, and filtering driven by a Defaults options object.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import wc.utils.policy.policyData;

public interface PolicyStore<T extends policyData> {

	T get(int key);

	T getByName(String name);

	void update(T value);

	void remove(T value);

	void add(T value);

	int count();

	void importEntries(String gateName, String deviceAuthToken, List list, String gateToken);

	void register(String gateName, String gateToken, String deviceAuth, String replyGate);

	Collection<T> filter(Defaults options);

	class Defaults {
		/**
		 * Shared options instance; the static block sets loadAllDepedencies to true.
		 */
		public static final Defaults INSTANCE = new Defaults();
		private HashMap<String, Object> values = new HashMap<>();

		static {
			INSTANCE.values.put("loadAllDepedencies", true);
		}

		public <T> T getValue(String value) {
			// Unchecked cast: a missing key gives null, and a caller expecting the wrong type gets
			// a ClassCastException where the result is assigned.
			return (T) values.get(value);
		}
	}
}
