package com.app.logging;

/**
 * The platform's printer, shared by every adapter.
 */
final class LogPlatform {

	/**
	 * Created eagerly, so every adapter gets the same printer without locking.
	 */
	private static final LogPlatform INSTANCE = new LogPlatform();

	private final LogPrinter printer = new AndroidLogPrinter();

	private LogPlatform() {
	}

	static LogPlatform get() {
		return INSTANCE;
	}

	LogPrinter getPrinter() {
		return printer;
	}
}
