/*
 * Static facade over a single LogDispatcher; logTagged behaves exactly like info and passes no
 * tag.
 */
package com.app.logging;

public final class Logger {

	private static LogSink delegate = new LogDispatcher();

	private Logger() {
	}

	public static void plant(Tree tree) {
		delegate.plant(LogUtils.requireNonNull(tree));
	}

	public static void info(String message, Object... args) {
		delegate.info(message, args);
	}

	public static void logTagged(String message, Object... args) {
		delegate.info(message, args);
	}
}
