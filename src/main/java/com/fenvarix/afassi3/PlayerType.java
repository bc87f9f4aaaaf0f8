/*
 * Player kinds the preferences can select; STREAM is the only one.
 */
package com.fenvarix.afassi3;

public enum PlayerType {
    STREAM
}
