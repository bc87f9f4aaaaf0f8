package com.fenvarix.afassi3;

/**
 * Held by the screen while it follows the audio cache.
 */
public interface AudioCacheObserver {
}
