package com.bosch.phyd.sdk;

import java.util.EnumSet;

/**
 * This interface gets notifications about hardware errors found on the autocalibration controller.
 */

public interface HardwareErrorListener {

    /**
     * Called with the errors reported by the controller for the given device.
     */
    public void onHardwareErrors(DeviceConnection device, EnumSet<IndicatedHardwareError> errors);
}
