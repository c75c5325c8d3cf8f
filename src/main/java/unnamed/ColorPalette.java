package unnamed;

import wc.reporter.configurables.classification;

/**
 * The colour and name of a classification by its index (0 neutral, 1 acceptable, 2
 * unacceptable); an unknown index gives the neutral one.
 */
public final class ColorPalette {

	private ColorPalette() {
	}

	private static classification byIndex(int index) {
		try {
			return ClassificationIndexes.INSTANCE.getByIndex(index);
		} catch (IllegalArgumentException e) {
			return ClassificationIndexes.NEUTRAL;
		}
	}

	public static String getColor(int classificationIndex) {
		return byIndex(classificationIndex).colorGet();
	}

	public static String getName(int classificationIndex) {
		return byIndex(classificationIndex).nameGet();
	}
}
