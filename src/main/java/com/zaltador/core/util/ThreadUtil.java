/*
 * Sleeps the current thread, swallowing InterruptedException so callers need not handle it.
 */
package com.zaltador.core.util;

public final class ThreadUtil {

    public static void sleepQuietly(long millis) {
	try {
	    Thread.sleep(millis);
	}
	catch (InterruptedException e) {
	    // ignore
	}
    }
}
