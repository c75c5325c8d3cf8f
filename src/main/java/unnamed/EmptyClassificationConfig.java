/*
 * A fixed configuration with one neutral classification, labelled "No Classifications", that
 * ignores updates and returns that same entry for any key. Both static fields are shared by every
 * instance, and copy just creates a new instance on the same singleton set.
 */
package unnamed;

import wc.reporter.configurables.classification;

public class EmptyClassificationConfig extends ClassificationConfiguration {
	public final static String NO_CLASSIFICATIONS_LABEL = "No Classifications";
	public final static String DEFAULT_COLOR = "#3A5FCD";
	private final static classification NEUTRAL_CLASSIFICATION; 
	private final static ClassificationIndexes SINGLETON_SET;
	static {
		NEUTRAL_CLASSIFICATION = new classification(0, "", DEFAULT_COLOR, "adNeutral");
		NEUTRAL_CLASSIFICATION.localizedNameSet("");
		// isLocalizable is cleared directly on the shared entry during class initialization,
		// before any instance can return it.
		NEUTRAL_CLASSIFICATION.isLocalizable = false;
	}
	static {
		SINGLETON_SET = new ClassificationIndexes();
		SINGLETON_SET.add(NEUTRAL_CLASSIFICATION);
	}

	public EmptyClassificationConfig() {
		super(NO_CLASSIFICATIONS_LABEL, SINGLETON_SET);
	}
	
	/**
	 * EmptyClassificationConfig is immutable. Therefore this method is
	 * a no-op.
	 */
	@Override
	public void putClassification(Integer key, classification classification) { /* NO-OP */ } 
	
	@Override
	public classification getClassification(Integer key) {
		// Every key, including null, maps to the one shared neutral entry.
		return NEUTRAL_CLASSIFICATION;
	}
	
	@Override
	public boolean isCustomized() {
		return true;
	}
	
	@Override
	public ClassificationConfiguration copy() {
		return new EmptyClassificationConfig();
	}
	
}
