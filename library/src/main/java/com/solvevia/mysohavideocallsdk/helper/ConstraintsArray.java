/*
 * Wraps an ArrayList of already-parsed JSON values and gives index-based typed access: elements
 * are cast to String, Map elements are wrapped in a ConstraintsMap, and getType classifies an element
 * by its runtime class.
 */
package com.solvevia.mysohavideocallsdk.helper;

import java.util.ArrayList;
import java.util.Map;

public class ConstraintsArray{

    private final ArrayList array;

    public ConstraintsArray(ArrayList array){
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

    public ConstraintsMap getMap(int index){
        return new ConstraintsMap((Map<String, Object>) this.array.get(index));
    }

    public ObjectType getType(int index){
        return typeOf(this.array.get(index));
    }

    /**
     * Classifies one parsed value; ConstraintsMap uses it for its entries too.
     */
    static ObjectType typeOf(Object value){
        if (value == null)
            return ObjectType.Null;
        if (value instanceof Boolean)
            return ObjectType.Boolean;
        // Only these three boxed types count as Number; a Long element does not match here.
        if (value instanceof Double || value instanceof Float || value instanceof Integer)
            return ObjectType.Number;
        if (value instanceof String)
            return ObjectType.String;
        if (value instanceof ArrayList)
            return ObjectType.Array;
        if (value instanceof Map)
            return ObjectType.Map;
        if (value instanceof Byte)
            return ObjectType.Byte;
        // Any class not matched above is reported as Null too.
        return ObjectType.Null;
    }
}
