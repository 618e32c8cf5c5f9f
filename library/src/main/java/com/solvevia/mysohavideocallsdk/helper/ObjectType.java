/*
 * Lists seven value kinds, Null through Byte, with no further behaviour.
 */
package com.solvevia.mysohavideocallsdk.helper;

public enum ObjectType {
    Null, Boolean, Number, String, Map, Array, Byte
}
