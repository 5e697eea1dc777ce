/*
 * Wraps a StringBuilder so that a null piece is appended as a configurable replacement instead of
 * the text "null". The replacement starts as the empty string. setNullReplaceStr changes it only
 * for later appends, and passing null there resets it to empty.
 */
package com.sydedex.sdk.bean;

public class UIStringBuilder {

    public static final String EMPITY_REPLACE_TYPE = "";

    private StringBuilder builder = new StringBuilder();

    private String nullReplaced = "";

    public UIStringBuilder append(CharSequence str) {
        if (str == null) {
            builder.append(nullReplaced);
        } else {
            builder.append(str);
        }

        return this;
    }

    public void setNullReplaceStr(String replaceStr) {
        if (replaceStr == null) {
            replaceStr = EMPITY_REPLACE_TYPE;
        }
        nullReplaced = replaceStr;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
