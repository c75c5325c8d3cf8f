/*
 * Holds one file extension along with the uid of its category and a supplemental flag, which start
 * as an empty string, 0 and false. The String setters parse their input: a uid that cannot be
 * parsed becomes 0, and the flag is true only for true in any letter case.
 */
package wc.utils.list;

import unnamed.IntParser;

public final class extensionData {

    private final static String CURRENT_CLASS_NAME = extensionData.class
            .getSimpleName();

    private int categoryUid;

    private String extension;

    private boolean isSupplemental;

    public extensionData() {
        final String METHOD_NAME = CURRENT_CLASS_NAME;

        categoryUid = 0;
        extension = "";
        isSupplemental = false;
        return;
    }

    @Override
    public String toString() {
        // Renders as [extension,uid,flag], for example [exe,12,false].
        StringBuffer sBuffer = new StringBuffer();

        sBuffer.append("[");

        sBuffer.append(extension);
        sBuffer.append(",");
        sBuffer.append(categoryUid);
        sBuffer.append(",");
        sBuffer.append(isSupplemental);

        sBuffer.append("]");

        return sBuffer.toString();
    }

    public void categoryUidSet(int value) {
        categoryUid = value;
    }

    public void categoryUidSet(String value) {
        /*
         * First we will parse the value to get the integer value
         */
        categoryUidSet(IntParser.parseOrDefault(0, value));
    }

    public void extensionSet(String value) {
        extension = value;
    }

    public void isSupplementalSet(boolean value) {
        isSupplemental = value;
    }

    public void isSupplementalSet(String value) {
        // A null value throws a NullPointerException here rather than counting as false.
        isSupplementalSet(value.equalsIgnoreCase("true"));
    }

    public int categoryUidGet() {
        return categoryUid;
    }

    public String extensionGet() {
        return extension;
    }

    public boolean isSupplemental() {
        return isSupplemental;
    }
}
