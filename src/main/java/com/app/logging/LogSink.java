package com.app.logging;

/**
 * What Logger hands its calls to.
 */
interface LogSink {

	void plant(Tree tree);

	void info(String message, Object... args);

	/**
	 * The throwable comes first, then the message and its arguments.
	 */
	void error(Throwable throwable, String message, Object... arguments);
}
