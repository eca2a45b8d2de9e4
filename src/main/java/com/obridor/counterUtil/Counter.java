package com.obridor.counterUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The total of all worker threads: each adds its count, then TotalTask reads the sum.
 */
public class Counter {

	public static final AtomicInteger total = new AtomicInteger();

	public static void totalCount(int count) {
		total.addAndGet(count);
	}

	public int totalResult() {
		return total.get();
	}
}
