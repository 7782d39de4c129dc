/*
 * A Tree that accepts every priority and tag and forwards each write to the platform printer,
 * fetched once when the instance is created.
 */
package com.app.logging;

public class LogAdapter implements Tree {

	private final LogPrinter delegate = LogPlatform.get().getPrinter();

	@Override
	public void write(int priority, String tag, String message) {
		delegate.println(priority, tag, message);
	}

	@Override
	public boolean isLoggable(int priority, String tag) {
		return true;
	}
}
