package com.calletor.kenangan1001;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each time so that none replaces another. */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	public static int next() {
		return last.incrementAndGet();
	}
}
