package com.garvevik.chewing;

/**
 * The soundboard screen's player. It plays like AudioService, under its own actions, so the
 * soundboard and other audio screens each drive their own instance.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // AppStarter binds with this prefix plus "START". Keep the two in step.
        return "com.garvevik.chewing.soundboard.action.";
    }
}
