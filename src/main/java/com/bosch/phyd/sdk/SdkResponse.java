package com.bosch.phyd.sdk;

import java.util.HashMap;

/**
 * This class is part of the SDK.
 * It is responsible for storing values from the response from the autocalibration controller.
 */

@SuppressWarnings("unused")
public class SdkResponse {
    private byte[] data;
    private DeviceConnection device;
    private HashMap<String, String> values;
    @SuppressWarnings("unused")
    private StackTraceElement[] stackTrace;

    /**
     * Records the call stack at creation so where a response was built can be seen later.
     */
    SdkResponse() {
        stackTrace = Thread.currentThread().getStackTrace();
    }

    /**
     * This method returns a HashMap of property names as Strings and their corresponding values,
     * or null if no values have been set.
     */
    public HashMap<String, String> getValues()
    {
        // Returns the stored map itself, so changes by the caller affect this response.
        return this.values;
    }

    void setDevice(DeviceConnection device) {
        this.device = device;
    }

    void setValues(HashMap<String, String> values) {
        this.values = values;
    }

    void setData(byte[] data) {
        this.data = data;
    }
}
