package com.solvevia.mysohavideocallsdk.mixer;

/**
 * Mixer of recorded audio inputs.
 */
public class AudioMixer {
}
