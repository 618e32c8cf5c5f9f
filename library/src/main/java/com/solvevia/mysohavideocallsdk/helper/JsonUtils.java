/*
 * Sets a key on a JSONObject without making callers catch the checked JSONException.
 */
package com.solvevia.mysohavideocallsdk.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static void jsonPut(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignore) {
            ignore.getMessage();
        }
    }


}
