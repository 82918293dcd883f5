/*
 * One place to read the time. It is wall-clock time, so it jumps if the device clock is changed.
 */
package com.valbelia.utils;

public class MyETTime {
    /** Wall-clock time in milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }
}
