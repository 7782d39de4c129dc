package com.bosch.phyd.sdk;

import java.io.Serializable;

/**
 * There are 2 different license types: permanent or temporary license.
 */
enum LicenseType implements Serializable {
	/**
	 * Permanent license
	 */
	LICENSE_TYPE_PERMANENT,

	/**
	 * Temporary license
	 */
	LICENSE_TYPE_TEMPORARY
}
