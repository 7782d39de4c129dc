/*
 * Turns raw bytes received from the device into a typed message. Each message type's check is
 * tried in a fixed order and the first match is returned. When none match, the bytes are logged in
 * hex and wrapped in a RawMessage. The last input is kept for getData.
 */
package com.bosch.phyd.sdk;

final class MessageParser {
    private byte[] data;
    private Logger logger;

    MessageParser(Logger logger) {
        this.logger = logger;
    }

    ParsedMessage parse(byte[] data) {
        // The input is stored before any check, so getData returns the last input whether or not
        // it was recognised.
        this.data = data;
        if (WatchdogMessage.isValid(data)) {
            return new WatchdogMessage(data);
        }
        if (DrivingEventMessage.isValidMessage(data)) {
            return new DrivingEventMessage(data);
        }
        if (OfflineEventMessage.isValid(data)) {
            return new OfflineEventMessage(data);
        }
        if (ConnectionAcknowledgementMessage.isValid(data)) {
            return ConnectionAcknowledgementMessage.parse(data);
        }
        if (AutocalibrationMessage.isValid(data)) {
            return new AutocalibrationMessage(data);
        }
        if (SecondAutocalibrationMessage.isValid(data)) {
            return new SecondAutocalibrationMessage(data);
        }
        if (PublishResponseMessage.isValid(data)) {
            return new PublishResponseMessage(data);
        }
        if (CrashMessage.isValid(data)) {
            return new CrashMessage(data);
        }
        if (FirmwareUpdatePublishMessage.isValidMessage(data)) {
            return new FirmwareUpdatePublishMessage(data);
        }

        logger.log("Received unknown message with data:" + ByteUtils.toHexString(data));
        return new RawMessage(data);
    }

    byte[] getData() {
        return this.data;
    }
}
