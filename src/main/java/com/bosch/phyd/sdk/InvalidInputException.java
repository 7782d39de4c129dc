/*
 * Unchecked exception the SDK throws for rejected input values, carrying a message.
 */
package com.bosch.phyd.sdk;

class InvalidInputException extends RuntimeException {

	InvalidInputException(String message) {
		super(message);
	}
}
