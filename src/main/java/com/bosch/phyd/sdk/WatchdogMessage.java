/*
 * Parses a three-byte watchdog packet whose third byte carries hardware error flags. The flags are
 * turned into a set of IndicatedHardwareError values once, in the constructor. The set holds only
 * NONE when no error flag matches.
 */
package com.bosch.phyd.sdk;

import java.util.EnumSet;

class WatchdogMessage implements ParsedMessage {
    private EnumSet<IndicatedHardwareError> errors;
    private int errorFlags;

    protected WatchdogMessage(byte[] data) {
        if (data == null || !isValid(data)) {
            throw new InvalidInputException("ReceivedWatchDogMessage cannot handle data.");
        }
        // The flags byte is read unsigned, so it ranges from 0 to 255.
        this.errorFlags = ByteUtils.readUnsignedByte(2, data);
        this.errors = parseErrors();
    }

    static boolean isValid(byte[] data) {
        byte[] header = {(byte)0xc0, (byte)0x01};
        if (data.length != 3 || !ByteUtils.startsWith(data, header)) {
            return false;
        }
        return true;
    }

    EnumSet<IndicatedHardwareError> getErrors() {
        return this.errors;
    }

    EnumSet<IndicatedHardwareError> parseErrors() {
        EnumSet<IndicatedHardwareError> errorSet = EnumSet.noneOf(IndicatedHardwareError.class);
        // Bit 0x10 gates the low four bits: when it is clear, those bits are ignored, so flags
        // 0x0F give only NONE.
        if ((this.errorFlags & 0x10) != 0) {
            int errorValue = errorFlags & 0x0F; // keep only last 4 bits

            // A flag matches only when every bit of its value is set in errorValue.
            boolean isInBluetooth = (IndicatedHardwareError.ERROR_IN_BLUETOOTH.getValue() & errorValue) == IndicatedHardwareError.ERROR_IN_BLUETOOTH.getValue();
            if (isInBluetooth) {
                errorSet.add(IndicatedHardwareError.ERROR_IN_BLUETOOTH);
            }

            boolean isInGSensor = (IndicatedHardwareError.ERROR_IN_G_SENSOR.getValue() & errorValue) == IndicatedHardwareError.ERROR_IN_G_SENSOR.getValue();
            if (isInGSensor) {
                errorSet.add(IndicatedHardwareError.ERROR_IN_G_SENSOR);
            }

            boolean isInAccelerationModule = (IndicatedHardwareError.ERROR_IN_ACCELERATION_MODULE.getValue() & errorValue) == IndicatedHardwareError.ERROR_IN_ACCELERATION_MODULE.getValue();
            if (isInAccelerationModule) {
                errorSet.add(IndicatedHardwareError.ERROR_IN_ACCELERATION_MODULE);
            }

            boolean isInEEPROM = (errorValue & IndicatedHardwareError.ERROR_IN_EEPROM.getValue()) == IndicatedHardwareError.ERROR_IN_EEPROM.getValue();
            if (isInEEPROM) {
                errorSet.add(IndicatedHardwareError.ERROR_IN_EEPROM);
            }
        }
        // NONE is added only when no other flag matched.
        if (errorSet.isEmpty()) {
            errorSet.add(IndicatedHardwareError.NONE);
        }
        return errorSet;
    }

    @Override
    public String describe() {
        // No description is produced for this message; null is returned.
        return null;
    }
}
