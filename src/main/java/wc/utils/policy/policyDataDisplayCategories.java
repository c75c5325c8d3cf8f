/*
 * Records which categories are hidden. A category number present as a field key means its display
 * is off, and an absent key means on. setDefaultValues builds that set from each category's
 * default display flag.
 */
package wc.utils.policy;

import java.util.Iterator;

import unnamed.CategoryData;

import wc.utils.list.listhackInterface;

public final class policyDataDisplayCategories extends policyData {

    private static final String CURRENT_CLASS_NAME = "policyDataDisplayCategories";

    public policyDataDisplayCategories() {
	super("Default","DISPLAY_CATEGORIES", "Display Categories Policy");
    }

    // Convenience method returning whether the category should be displayed
    public boolean isCategoryDisplayOn(int categoryNumber) {
	final String FUNCTION_NAME = "isCategoryDisplayOn";
	String key = Integer.toString(categoryNumber);
	// Any stored value, even "0", counts as off, because only a null lookup means on; after
	// setCategoryDisplayOff(5), isCategoryDisplayOn(5) returns false.
	return (fieldsGet().get(key) == null);
    }

    // Convenience method for turning a category off.
    public void setCategoryDisplayOff(int categoryNumber) {
	final String FUNCTION_NAME = "setCategoryDisplayOff";
	setField(categoryNumber + "=1");
    }

    @Override
    public void setDefaultValues() {
	final String FUNCTION_NAME = "setDefaultValues";
	fieldsReset();
	Iterator<CategoryData> i = listhackInterface.getInstance().getCategories().iterator();
	while(i.hasNext()) {
	    CategoryData category = i.next();
	    if (!category.isDefaultDisplayCategoryOn()) {
		setField(listhackInterface.getInstance().getCategoryNumber(category) + "=1");
	    }
	}
    }
}
