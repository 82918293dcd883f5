/*
 * A single notification with no arguments; the caller decides when it fires.
 */
package com.briterex.myet8;

public interface NetworkMonitorCallback {
    void callback();
}
