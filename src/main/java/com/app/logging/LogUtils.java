/*
 * Static helpers for the logging package: null checks, stack trace rendering, and CharSequence
 * emptiness and content comparison.
 */
package com.app.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

final class LogUtils {

	static <T> T requireNonNull(T obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
		return obj;
	}

	static String getStackTraceText(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		Throwable t = throwable;
		// Walks the whole cause chain, and an UnknownHostException anywhere in it yields an empty
		// string instead of a trace.
		while (t != null) {
			if (t instanceof UnknownHostException) {
				return "";
			}
			t = t.getCause();
		}
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	static boolean isEmpty(CharSequence input) {
		return input == null || input.length() == 0;
	}

	static boolean contentEquals(CharSequence str1, CharSequence str2) {
		if (str1 == str2) {
			return true;
		}
		if (str1 == null || str2 == null) {
			return false;
		}
		// Different lengths fail fast, so "ab" against "abc" returns false without comparing
		// characters.
		int len1 = str1.length();
		if (len1 != str2.length()) {
			return false;
		}
		// Two Strings use equals; any other pairing falls back to the character loop, since
		// CharSequence defines no content equality.
		if (str1 instanceof String && str2 instanceof String) {
			return str1.equals(str2);
		}
		// have to do character by character match then
		for (int i = 0; i < len1; i++) {
			if (str1.charAt(i) != str2.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
