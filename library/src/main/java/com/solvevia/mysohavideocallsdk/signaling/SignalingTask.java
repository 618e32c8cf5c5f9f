/*
 * Declares a named signaling operation that subclasses run with a callback, parse from JSON,
 * cancel, and report as active or not.
 */
package com.solvevia.mysohavideocallsdk.signaling;

import org.json.JSONObject;

public abstract class SignalingTask {

    public interface Callback {
    }

    protected String name;

    public SignalingTask(String name) {
        this.name = name;
    }

    public abstract void execute(Callback callback);

    public abstract String parse(JSONObject data);

    public abstract void cancel();

    public abstract boolean isActive();
}
