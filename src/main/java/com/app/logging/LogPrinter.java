package com.app.logging;

/**
 * Prints one message at a priority under a tag.
 */
public interface LogPrinter {

	/**
	 * Implemented by AndroidLogPrinter, which LogPlatform creates once.
	 */
	void println(int priority, String tag, String message);
}
