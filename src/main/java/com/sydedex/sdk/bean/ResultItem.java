package com.sydedex.sdk.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON object of a server answer.
 */
public class ResultItem {

    private JSONObject json;

    public ResultItem(String text) throws JSONException {
        this(new JSONObject(text));
    }

    private ResultItem(JSONObject json) {
        this.json = json;
    }

    public int getIntValue(String key) {
        return json.optInt(key);
    }

    /**
     * @return the value as text, "" when the key is missing or null
     */
    public String getString(String key) {
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * @return the object under key, null when there is none
     */
    public ResultItem getItem(String key) {
        JSONObject item = json.optJSONObject(key);
        return item == null ? null : new ResultItem(item);
    }

    /**
     * @return true when the int value under key equals trueValue
     */
    public boolean getBooleanValue(String key, int trueValue) {
        return getIntValue(key) == trueValue;
    }
}
