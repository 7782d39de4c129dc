/*
 * Fans each info or error call out to every planted Tree. It takes any tag pending for the current
 * thread, applies String.format when arguments exist, and appends a throwable's stack trace. It
 * substitutes a placeholder for empty text, then writes to each Tree whose isLoggable accepts it.
 * Planting and dispatch are synchronized, so the tree list is not modified while being iterated.
 */
package com.app.logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class LogDispatcher implements LogSink {

	private final ThreadLocal<String> nextTag = new ThreadLocal<>();
	private final List<Tree> trees = new ArrayList<>();

	/**
	 * Removing the value after reading makes a tag apply to one message only.
	 */
	private String popTag() {
		String tag = nextTag.get();
		if (tag != null) {
			nextTag.remove();
		}
		return tag;
	}

	private synchronized void logMessage(
		int priority,
		Throwable throwable,
		String message,
		Object... args
	) {
		// Checked before popTag, so a null message throws without consuming the pending tag.
		LogUtils.requireNonNull(message);
		String tag = popTag();
		message = formatMessage(message, args);	// format message
		dispatch(priority, tag, message, throwable);
	}

	private String formatMessage(String message, Object... args) {
		if (args != null && args.length > 0) {
			message = String.format(message, args);
		}
		return message;
	}

	public synchronized void dispatch(
		int priority,
		String tag,
		String message,
		Throwable throwable
	) {
		if (throwable != null && message != null) {
			message = message + " : " + LogUtils.getStackTraceText(throwable);
		}
		if (throwable != null && message == null) {
			message = LogUtils.getStackTraceText(throwable);
		}
		if (LogUtils.isEmpty(message)) {
			message = "Empty/NULL log message";
		}
		// Dispatching to all attached logger instances
		for (Tree tree : trees) {
			if (tree.isLoggable(priority, tag)) {
				tree.write(priority, tag, message);
			}
		}
    }

	@Override
	public synchronized void plant(Tree tree) {
		trees.add(LogUtils.requireNonNull(tree));
	}

	@Override
	public void info(String message, Object... args) {
		logMessage(Log.INFO, null, message, args);
	}

	@Override
	public void error(Throwable throwable, String message, Object... arguments) {
		logMessage(Log.ERROR, throwable, message, arguments);
	}

}
