package unnamed;

import wc.utils.list.exp.listNativeInterface;

/**
 * Raw Comparable, so compareTo accepts any object. Ordering uses the custom flag and names while
 * equals uses uid only, so sorted and hashed collections can disagree about duplicates.
 */
public class CategoryData implements Comparable {

    private static final String LOG_NAME = "categoryData";

    /** Keyword root for displayed category name property file index */
    public String propKeyword = "";

    /* real name */
    public String name;

    public String reportName;

    /* short name - used for displays */
    public String shortName;

    /* description - used for displays */
    public String description;

    /* name suffix */
    public String suffix = "";

    /* records classification */
    public int classification = -1;

    /* default abuse level */
    public int defaultAbuse = -1;

    /* Database table/field UID for the categories */
    public int uid = -1;

    /* controls behavior of default view */
    public boolean defaultDisplayCategoryOn = false;

    /* controls behavior of new class as blocked setting */
    public boolean defaultIsBlocked = false;

    /* controls behavior of displaying evaluation url buttons */
    public boolean displayEvalUrls = false;

    /* controls display of category/id numbers in GUI displays */
    public boolean displayIdsInTable = false;

    /* custom category flag */
    public boolean isCustom = false;

    /* final flag */
    public boolean isFinal = false;

    /* legal liability flag */
    public boolean isLegalLiability = false;

    /* positive category flag */
    public boolean isPositive = false;

    /* visit flag */
    public boolean isVisit = false;

    /* marks the fallback category of a plugin */
    public boolean isDefault = false;

    /* displayed and auditable flags */
    public boolean displayed;
    /**
     * Defaults to true, unlike displayed, which defaults to false.
     */
    public boolean isAuditable = true;

    /* filtered by workflow flag */
    private boolean filtered = false;

    /* reference to root CategoryData if this is a sibling node */
    private CategoryData parent = null;

    /** Default constructor - all class fields will have a default value */
    public CategoryData() {}

    /**
     *  Describes this category with its uid, names and flags.
     *
     *  @return the description of this category
    **/
    @Override
    public String toString() {
        final String METHOD = "toString";
        StringBuffer theBuff = new StringBuffer();

         theBuff.append(LOG_NAME + ":uid(" + uid + "),");
         theBuff.append("propKeyword(" + propKeyword+ "),");
         theBuff.append("name("+ name+ "),");
         theBuff.append("name for reports(" + reportName + "),");
         // This is Object's identity hash, not hashCode(), so two equal categories print different
         // values.
         theBuff.append("hash(" + super.hashCode() + "),");
         theBuff.append("description(" + description + "),");
         theBuff.append("defaultAbuse(" + defaultAbuse + "),");
         theBuff.append("classification(" + classification + "),");
         theBuff.append("defaultDisplayCategoryOn(" + defaultDisplayCategoryOn + "),");
         theBuff.append("defaultIsBlocked(" + defaultIsBlocked + "),");
         theBuff.append("displayEvalUrls(" + displayEvalUrls + "),");
         theBuff.append("displayIdsInTable(" + displayIdsInTable + "),");
         theBuff.append("isCustom(" + isCustom + "),");
         theBuff.append("isFinal(" + isFinal + "),");
         theBuff.append("isLegalLiability(" + isLegalLiability + "),");
         theBuff.append("isPositive(" + isPositive + "),");
         theBuff.append("isVisit(" + isVisit + "),");
         theBuff.append("isAuditable(" + isAuditable + ")");
         return theBuff.toString();
    }

    /**
     * Compare two category data objects
     * @param theObj    comparison object
     * @return comparison result
     */
    @Override
    public int compareTo(Object theObj) {
        final String METHOD = "compareTo";
        // Objects that are not CategoryData compare as less than this one.
        int retInt = -1;

        // confirm correct object
        if (theObj instanceof CategoryData) {

            // cast to category data
            CategoryData localData = (CategoryData)theObj;

            // test for custom flags
            if ( isCustom && localData.isCustom() ) {
               // both custom, use uid
               retInt = uid - localData.getUid();
            } else if ( isCustom ) {
               // Custom categories sort after all non-custom ones, and among themselves by
               // ascending uid.
               retInt = 1;
            } else if ( localData.isCustom() ) {
               retInt = -1;
            } else if (name.startsWith("+") && localData.getName().startsWith("+") ) {
                // not custom, but tests for real name
               retInt = name.compareTo(localData.getName());
            } else if (name.startsWith("+") ) {
               // Non-custom names starting with "+" sort after the rest, and each group sorts by
               // name. Both names must be non-null here, or a NullPointerException is thrown.
               retInt = 1;
            } else if (localData.getName().startsWith("+") ) {
               retInt = -1;
            } else {
               // not custom, but tests for real name
               retInt = name.compareTo(localData.getName());
            }

        }

        // return comparison response
        return retInt;
    }

    /* custom equals -- using uid as your guide */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a CategoryData with the same uid.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CategoryData other = (CategoryData) obj;
        if (this.uid != other.uid) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Depends on uid only, matching equals. Example: uid 10 gives 17 * 3 + 10 = 61.
        int hash = 3;
        hash = 17 * hash + this.uid;
        return hash;
    }

    /** identity hash code -- distinguishes instances that are equal by uid

        Unlike {@link #hashCode()}, this value differs between two categories
        with the same uid unless they are the same reference.
    */
    public final int identityHash() {
        return super.hashCode();
    }


    /* setters */
    public final void setName(String inString) {
        name = inString;
    }

    public final void setReportName(String inString) {
        reportName = inString;
    }

    public final void setClassification(int newClass) {
        classification = newClass;
    }

    public final void setShortName(String newName) {
        shortName = newName;
    }

    public final void setDescription(String newDescript) {
        description = newDescript;
    }

    public final void setSuffix(String newSuffix) {
        suffix = newSuffix;
    }

    public final void setFiltered(boolean newFilter) {
        filtered = newFilter;
    }

    public final void setParent(CategoryData newParent) {
        parent = newParent;
    }

    /* getters */
    public final String getPropKeyword() {
        return propKeyword;
    }

    // The console (jalCategories, ListModifications) calls the fields by these names.
    public final int indexGet() { return uid; }
    public final String nameGet() { return name; }
    public final String descriptionGet() { return description; }
    public final int classificationGet() { return classification; }
    public final void classificationSet(int newClass) { setClassification(newClass); }
    /** Offered in the console: not suppressed (auditable). */
    public final boolean isEnabled() { return isAuditable; }
    /** The list a url of this category matches in: the custom category list or the standard list. */
    public final String methodGet() {
        return listNativeInterface.getListName(isCustom
                ? listNativeInterface.LIST_TYPE_CUSTOM_CATS
                : listNativeInterface.LIST_TYPE_STANDARD);
    }

    public final String getName() {
        return name;
    }

    public final String getReportName() {
        return reportName;
    }

    public final String getShortName() {
        return shortName;
    }

    public final String getDescription() {
        return description;
    }

    public final String getSuffix() {
        return suffix;
    }

    public final int getDefaultAbuse() {
        return defaultAbuse;
    }

    public final int getClassification() {
        return classification;
    }

    public final int getUid() {
        return uid;
    }

    public final boolean isDefaultDisplayCategoryOn() {
        return defaultDisplayCategoryOn;
    }

    public final boolean isDefaultIsBlocked() {
        return defaultIsBlocked;
    }

    public final boolean isDisplayEvalUrls() {
        return displayEvalUrls;
    }

    public final boolean isDisplayIdsInTable() {
        return displayIdsInTable;
    }

    public final boolean isCustom() {
        return isCustom;
    }

    public final boolean isFinal() {
        return isFinal;
    }

    public final boolean isLegalLiability() {
        return isLegalLiability;
    }

    public final boolean isPositive() {
        return isPositive;
    }

    public final boolean isVisit() {
        return isVisit;
    }

    public final boolean isDisplayed() {
        return displayed;
    }

    public final boolean isAuditable() {
        return isAuditable;
    }

    public final boolean isFiltered() {
        return filtered;
    }

    public final CategoryData getParent() {
        return parent;
    }

}
