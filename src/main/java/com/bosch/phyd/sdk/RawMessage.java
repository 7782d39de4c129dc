/*
 * Holds bytes without parsing them; describe returns null, so it gives callers no text.
 */
package com.bosch.phyd.sdk;

class RawMessage implements ParsedMessage {
    private byte[] data;

    RawMessage(byte[] data) {
        this.data = data;
    }

    @Override
    public String describe() {
        return null;
    }
}
