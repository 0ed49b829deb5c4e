package com.mivorio.dev442089.app465876;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
public class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger();

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
