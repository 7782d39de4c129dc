/*
 * Exposes the characteristics of one discovered GATT service.
 */
package com.bosch.phyd.sdk;

import java.util.List;

interface GattService {

    List<GattCharacteristicHandle> getCharacteristics();

}
