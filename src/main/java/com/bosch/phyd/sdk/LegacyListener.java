/*
 * Deprecated pair of start and stop callbacks, with no behaviour of its own.
 */
package com.bosch.phyd.sdk;

@Deprecated
public interface LegacyListener {
    @Deprecated
    void onStart();

    @Deprecated
    void onStop();

}
