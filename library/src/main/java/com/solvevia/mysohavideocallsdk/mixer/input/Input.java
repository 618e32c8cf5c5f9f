/*
 * Plain mutable holder pairing a media Uri with four long timing fields.
 */
package com.solvevia.mysohavideocallsdk.mixer.input;

import android.net.Uri;

public class Input {
    public long startTimeUs;
    public Uri uri;
    public long endTimeUs;
    public long startOffsetUs;
    public long durationUs;
}
