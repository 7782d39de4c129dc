/*
 * Prints to Android's Log, rejecting a null message and substituting NO_TAG when the tag is null.
 */
package com.app.logging;

import android.util.Log;

public class AndroidLogPrinter implements LogPrinter {

	@Override
	public void println(int priority, String tag, String message) {
		LogUtils.requireNonNull(message);
		tag = tag == null ? "NO_TAG" : tag;
		Log.println(priority, tag, message);
    }
}
