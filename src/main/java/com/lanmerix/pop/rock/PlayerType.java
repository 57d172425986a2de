package com.lanmerix.pop.rock;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    /**
     * The only value, so every player streams.
     */
    STREAM
}
