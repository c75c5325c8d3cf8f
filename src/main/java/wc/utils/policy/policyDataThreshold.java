/*
 * Stores per-category visit thresholds keyed by category number. getVisitThreshold reads the
 * stored value, or falls back to the category's default abuse from the PluginView given at
 * construction. setDefaultValues instead fills every category from listhackInterface.
 */
package wc.utils.policy;

import java.util.Iterator;

import unnamed.CategoryData;
import unnamed.PluginView;
import unnamed.ServiceLocator;
import unnamed.DeviceAddress;
import unnamed.IntParser;

import wc.utils.list.listhackInterface;

@Deprecated
public final class policyDataThreshold extends policyData {

    private static final String CURRENT_CLASS_NAME = "policyDataThreshold";
    private final PluginView listProvider;

    public policyDataThreshold() {
        this(ServiceLocator.getPluginView(DeviceAddress.zeroSerial));
    }

    public policyDataThreshold(PluginView listProvider) {
        super("Default", "Thresholds", "Abuse Thresholds Policy");
        this.listProvider = listProvider;
    }

    public int getVisitThreshold(int categoryNumber) {
        final String FUNCTION_NAME = "getVisitThreshold";
        int retValue;
        String key = categoryNumber + "";
        String value = (String) fieldsGet().get(key);
        if (value != null) {
            // Stored text that does not parse gives 1, the fallback passed to IntParser.
            retValue = IntParser.parseInt(1, value);
        } else {
            if (null == listProvider.getCategoryAt(categoryNumber)) {
                // A category number with no stored value and no category in the PluginView returns
                // 100.
                retValue = 100;
            } else {
                retValue = listProvider.getCategoryAt(categoryNumber).getDefaultAbuse();
            }
        }
        return retValue;
    }

    public void setVisitThreshold(int categoryNumber, String visits) {
        int amt = IntParser.parseInt(0, visits);
        // Negative input, and text that IntParser cannot parse (fallback 0), are stored as 0; "-5"
        // stores 0.
        setField(categoryNumber + "=" + (amt > 0 ? amt : 0));
    }

    @Override
    public void setDefaultValues() {
        final String FUNCTION_NAME = "setDefaultValues";
        fieldsReset();
        Iterator<CategoryData> i = listhackInterface.getInstance().getCategories().iterator();
        while (i.hasNext()) {
            CategoryData catData = i.next();
            setField(listhackInterface.getInstance().getCategoryNumber(catData) + "=" + catData.getDefaultAbuse());
        }
    }
}
