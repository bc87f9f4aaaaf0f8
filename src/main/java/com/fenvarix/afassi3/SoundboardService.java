package com.fenvarix.afassi3;

/**
 * The AudioService the soundboard screen binds to, with the action
 * "com.fenvarix.afassi3.soundboard.action.START"; its other actions share that prefix.
 */
public class SoundboardService extends AudioService {
    public SoundboardService() {
        super("com.fenvarix.afassi3.soundboard.action.");
    }
}
