package unnamed;

import java.util.Map;
import java.util.TreeMap;

import wc.reporter.configurables.classification;
import wc.reporter.configurables.classificationManager;
import wc.utils.logging.logging;

/**
 * The classifications of the current classification set as the console shows them to the user:
 * number, name and colours.
 */
public final class UserClassifications {

    private static final String CURRENT_CLASS_NAME = "UserClassifications";

    /** Colours of a classification that has none set. */
    public static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
    public static final String DEFAULT_FOREGROUND_COLOR = "#000000";

    private static final UserClassifications instance = new UserClassifications();

    private UserClassifications() {
    }

    public static UserClassifications getInstance() {
        return instance;
    }

    /**
     * One classification of the set.
     */
    public static final class Classification {

        private final classification item;

        Classification(classification item) {
            this.item = item;
        }

        public int numberGet() {
            return item.classificationIndexGet();
        }

        /** The name the user gave it, else its own name. */
        public String nameGet() {
            String name = item.rawLocalizedNameGet();
            return (name == null || name.isEmpty()) ? item.nameGet() : name;
        }

        public String backgroundColorGet() {
            String color = item.colorGet();
            return (color == null || color.isEmpty()) ? DEFAULT_BACKGROUND_COLOR : color;
        }

        public String foregroundColorGet() {
            return DEFAULT_FOREGROUND_COLOR;
        }
    }

    /**
     * @return the classifications of the current set by number
     */
    public Map<Integer, Classification> classificationsGet() {
        Map<Integer, Classification> map = new TreeMap<Integer, Classification>();
        for (classification c : classificationManager.getInstance().getClassificationSet()) {
            map.put(c.classificationIndexGet(), new Classification(c));
        }
        return map;
    }

    /**
     * Renames classifications and stores the classification set.
     *
     * @param names the new name by classification number; unknown numbers are left out
     */
    public void rename(Map<Object, String> names) {
        classificationManager mgr = classificationManager.getInstance();
        for (Map.Entry<Object, String> entry : names.entrySet()) {
            int number = IntParser.parse(-1, String.valueOf(entry.getKey()));
            for (classification c : mgr.getClassificationSet()) {
                if (c.classificationIndexGet() == number) {
                    c.localizedNameSet(entry.getValue());
                }
            }
        }
        try {
            new ClassificationIoManager().writeOut(mgr);
        } catch (ClassificationIoException e) {
            logging.getInstance().perr(CURRENT_CLASS_NAME, "rename", "Unable to store the renamed classifications.");
            logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "rename", e);
        }
    }
}
