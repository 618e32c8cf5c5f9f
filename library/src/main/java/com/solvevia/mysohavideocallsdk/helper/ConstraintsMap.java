/*
 * Typed access over one backing map: getters cast the stored value to the requested type, getType
 * defers to ConstraintsArray.typeOf, and the put methods write into the same map that toMap
 * returns, so changes made through either are shared.
 */
package com.solvevia.mysohavideocallsdk.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a map of already-parsed JSON values and gives key-based typed access, the map counterpart
 * of ConstraintsArray.
 */
public class ConstraintsMap {

    private final Map<String, Object> map;

    public ConstraintsMap() {
        this(new HashMap<>());
    }

    public ConstraintsMap(Map<String, Object> map) {
        this.map = map;
    }

    public Map<String, Object> toMap() {
        return map;
    }

    public boolean hasKey(String key) {
        return map.containsKey(key);
    }

    public ObjectType getType(String key) {
        return ConstraintsArray.typeOf(map.get(key));
    }

    public String getString(String key) {
        return (String) map.get(key);
    }

    public boolean getBoolean(String key) {
        // Unboxing throws NullPointerException for a missing key and ClassCastException for a
        // non-Boolean value.
        return (Boolean) map.get(key);
    }

    public int getInt(String key) {
        // Any Number is accepted and truncated, so a stored Double 2.9 gives 2; a missing key
        // throws NullPointerException.
        return ((Number) map.get(key)).intValue();
    }

    public double getDouble(String key) {
        return ((Number) map.get(key)).doubleValue();
    }

    /**
     * Returns null when the key is absent.
     */
    public ConstraintsArray getArray(String key) {
        Object value = map.get(key);
        // A present value that is not an ArrayList throws ClassCastException.
        return value == null ? null : new ConstraintsArray((ArrayList) value);
    }

    public ConstraintsMap getMap(String key) {
        return new ConstraintsMap((Map<String, Object>) map.get(key));
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putArray(String key, ArrayList<Object> value) {
        map.put(key, value);
    }

    public void putMap(String key, Map<String, Object> value) {
        map.put(key, value);
    }
}
