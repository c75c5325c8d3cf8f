package unnamed;

import wc.reporter.configurables.classificationManager;

/**
 * The names of the classifications of the current classification set, by index.
 */
public final class ClassificationNames {

    private ClassificationNames() {
    }

    /**
     * @return the name of the classification with this index, "" when the set has none
     */
    public static String nameGet(int index) {
        try {
            return classificationManager.getInstance().getClassificationSet().getByIndex(index).nameGet();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static String nameOf(int index) {
        return nameGet(index);
    }
}
