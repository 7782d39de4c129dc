/*
 * Returns the same two bytes every time, 0xC0 followed by 0, in a new array on each call.
 */
package com.bosch.phyd.sdk;

class FixedBytesMessage implements BinaryMessage {

    @Override
    public byte[] getData() {
        return new byte[]{(byte) 0xC0, 0};
    }

}
