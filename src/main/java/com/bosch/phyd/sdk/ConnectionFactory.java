/*
 * Creates GATT connections to one device and reports its address and name.
 */
package com.bosch.phyd.sdk;

interface ConnectionFactory {

    GattConnection connect(GattConnection.ConnectionStateListener listener);

    String getAddress();

    String getName();

}
