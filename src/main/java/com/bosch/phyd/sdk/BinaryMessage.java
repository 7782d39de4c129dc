/*
 * Gives a message as the bytes that represent it; the beacon, fixed-bytes and both calibration
 * message classes implement it.
 */
package com.bosch.phyd.sdk;

interface BinaryMessage {
    byte[] getData();
}
