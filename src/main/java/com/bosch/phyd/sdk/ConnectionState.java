/*
 * Connection states: connecting, connected, and disconnected.
 */
package com.bosch.phyd.sdk;

public enum ConnectionState {
	CONNECTING,
	CONNECTED,
	DISCONNECTED
}
