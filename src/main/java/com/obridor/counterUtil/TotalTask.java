/*
 * Barrier action that, once triggered, asks the shared counter for its total and logs it at info
 * level.
 */
package com.obridor.counterUtil;

import org.apache.log4j.Logger;

public class TotalTask implements Runnable{
	
	public Counter counter;
	public static final Logger logger = Logger.getLogger(TotalTask.class);
	
	public TotalTask(Counter counter){
		this.counter = counter;
	}

	public void run() {
		
		int total = counter.totalResult();
		
		logger.info("Total data: "+total);
	}
}
