/*
 * Holds one setting, the maximum ID count, under the field key maxIds, with 25 as the default.
 */
package wc.utils.policy;

import unnamed.IntParser;

public final class policyDataMaxIds extends policyData {

    private static final String CURRENT_CLASS_NAME = "policyDataMaxIds";

    public policyDataMaxIds() {
        super("Default", "MAX_IDS", "Maximum IDs Policy");
    }

    public int getMaximumIds() {
        final String FUNCTION_NAME = "getMaximumIds";
        int retValue = 25;
        String ids = (String) fieldsGet().get("maxIds");
        // IntParser is given 25 as the fallback, so a missing or unparseable maxIds value reads
        // back as 25.
        retValue = IntParser.parseInt(retValue, ids);
        return retValue;
    }

    public void setMaximumIds(String ids) {
        final String FUNCTION_NAME = "setMaximumIds";
        setField("maxIds=" + ids);
    }

    @Override
    public void setDefaultValues() {
        final String FUNCTION_NAME = "setDefaultValues";
        fieldsReset();
        setMaximumIds("25");
    }
}
