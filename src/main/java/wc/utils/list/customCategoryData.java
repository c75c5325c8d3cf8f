/*
 * Builds the category record for a user-defined category. The constructor stores the given number
 * as the uid, then sets fixed defaults: custom, final, positive and counted for visits. The custom
 * category loader may later override some of these.
 */
package wc.utils.list;

public final class customCategoryData extends internalCategoryData {
    private final static String CURRENT_CLASS_NAME =
            customCategoryData.class.getSimpleName();

    public customCategoryData(int uid) {
        uidSet(uid + "");
        // Default initialization.
        setDescription("User defined category");
        setClassification(0);
        defaultAbuseSet("250");
        defaultDisplayCategoryOnSet("true");
        defaultIsBlockedSet("false");
        displayEvalUrlsSet("true");
        displayIdsInTableSet("true");
        isCustomSet("true");
        isFinalSet("true");
        isLegalLiabilitySet("false");
        isPositiveSet("true");
        isVisitSet(true);
        isAuditableSet("true");
        return;
    } 
}
