/*
 * Supplies comparators for sorting users. One orders users by name ignoring case and puts users
 * with no name first; the other orders by full name, falling back to the login name for any user
 * whose full name is still the configured default.
 */
package unnamed;

import java.util.Comparator;

import wc.utils.gai.gaiFieldData;

/**
 * Various implementations of user comparators
 *
 */
public final class GaiUserComparator {

    private static final String factoryName = "gaiComparatorFactory";

    public static Comparator<GaiUser> caseInsensitiveComparator() {

        // A null user or null name sorts first, and two such users compare equal; the left side
        // is checked before the right.
        return (GaiUser left, GaiUser right) -> {

            if (left == null || left.getName() == null) {
                return (right == null || right.getName() == null) ? 0 : -1;
            }

            if (right == null || right.getName() == null) {
                return 1;
            }

            return left.getName().compareToIgnoreCase(right.getName());
        };
    }

    public static Comparator<GaiUser> fullnameComparator() {
        String fnName = "createNewFullnameComparator";

        // The default full name is read once, when the comparator is made; if no field data exists
        // the text "Default" is used.
        gaiFieldData defaultNameField = GaiFields.getInstance()
                .getFieldData("fullname");
        String defaultFullname;
        if (defaultNameField == null) {
            defaultFullname = "Default";
        } else {
            defaultFullname = defaultNameField.fieldDefaultGet();
        }

        return new Comparator<GaiUser>() {
            @Override
            public int compare(GaiUser left, GaiUser right) {
                String cmpFn = "compare";
                int unusedDefault = -1;

                // users still carrying the default fullname are compared by name instead
                int result;
                // When a side still has the default full name, its name stands in for it; with
                // left full name "Ann Lee" and a right side holding the default and name "bob",
                // "Ann Lee" is compared with "bob".
                if (left.getFullname().equals(defaultFullname) || right.getFullname()
                        .equals(defaultFullname)) {
                    if (!left.getFullname().equals(defaultFullname)) {
                        result = left.getFullname().compareTo(right.getName());
                    } else if (!right.getFullname().equals(defaultFullname)) {
                        result = left.getName().compareTo(right.getFullname());
                    } else {
                        // Both sides carry the default, so their names alone decide the order.
                        result = left.getName().compareTo(right.getName());
                    }
                } else {
                    // Plain comparison is case sensitive here, unlike the other comparator.
                    result = left.getFullname().compareTo(right.getFullname());
                }
                return result;
            }
        };
    }

}
