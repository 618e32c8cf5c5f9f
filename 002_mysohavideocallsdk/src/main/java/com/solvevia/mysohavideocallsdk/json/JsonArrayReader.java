/*
 * Wraps an ArrayList of already-parsed JSON values and gives index-based typed access: elements
 * are cast to String, Map elements are wrapped in a JsonConfig, and getType classifies an element
 * by its runtime class.
 */
package com.solvevia.mysohavideocallsdk.json;

import java.util.ArrayList;
import java.util.Map;

public class JsonArrayReader{

    private final ArrayList array;

    public JsonArrayReader(ArrayList array){
        this.array = array;
    }

    public int size(){
        return this.array.size();
    }

    public String getString(int index){
        // Throws ClassCastException if the element is not a String, and IndexOutOfBoundsException
        // for an index outside 0..size()-1.
        return (String) this.array.get(index);
    }

    public JsonConfig getObject(int index){
        return new JsonConfig((Map<String, Object>) this.array.get(index));
    }

    public JsonValueType getType(int index){
        Object value = this.array.get(index);
        if (value == null)
            return JsonValueType.Null;
        if (value instanceof Boolean)
            return JsonValueType.Boolean;
        // Only these three boxed types count as Number; a Long element does not match here.
        if (value instanceof Double || value instanceof Float || value instanceof Integer)
            return JsonValueType.Number;
        if (value instanceof String)
            return JsonValueType.String;
        if (value instanceof ArrayList)
            return JsonValueType.Array;
        if (value instanceof Map)
            return JsonValueType.Map;
        if (value instanceof Byte)
            return JsonValueType.Byte;
        // Any class not matched above is reported as Null too.
        return JsonValueType.Null;
    }
}
