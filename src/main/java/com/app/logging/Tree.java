package com.app.logging;

/**
 * A destination for log messages that have passed the dispatcher.
 */
public interface Tree {

	void write(int priority, String tag, String message);

	/**
	 * Lets a tree turn down a message by its priority and tag.
	 */
	boolean isLoggable(int priority, String tag);
}
