/*
 * Names the kinds of player; STREAM is the only one declared.
 */
package com.garvevik.chewing;

public enum PlayerType {
    STREAM
}
