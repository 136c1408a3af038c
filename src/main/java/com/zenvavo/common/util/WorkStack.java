package com.zenvavo.common.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A class providing a work stack using a thread pool for efficient work 
 * splitting over all available cores.
 * 
 */
public final class WorkStack {
	
	ExecutorService executorService;
	
	/**
	 * Constructor creating a new work stack using a thread pool for 
	 * efficient work splitting over all available cores.
	 * 
	 * @param threadCnt amount of threads
	 */
	public WorkStack(int threadCnt) {
		startExecutor(threadCnt);
	}
	
	/**
	 * Function to add a new job to the work stack.
	 * 
	 * @param r runnable to be executed.
	 */
	public void add(Runnable r) {
		executorService.execute(r);
	}
	
	/**
	 * Starts the executor.
	 * <p>
	 * Note: The executor has to be stopped before it may be started again.<p>
	 * 
	 * @return <b>True</b> on success, <b>false</b> on failure
	 */
	public boolean startExecutor(int threadCnt) {
		if(isRunning()) {
			Logger.w(this, "Executor is already running! Please shutdown first!");
			return false;
		}
		
		executorService = Executors.newFixedThreadPool(threadCnt,
				new ThreadFactoryBuilder().setDaemon(true).build());
		
		return isRunning();
	}
	
    /**
     * Functions waits until all currently added tasks are processed and stops 
	 * or force stops the executor if it does not stop after a given number 
	 * of seconds.
	 * <p>
	 * Note: The executor have to be stopped before it could be started again.<p>
	 * 
     * @return <b>True</b> on success, <b>false</b> on failure
	 */
    public boolean stopExecutor() {
    	try {
			executorService.shutdown();
			executorService.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Logger.e(this, "Executor stop interrupted!");
			Thread.currentThread().interrupt();
		} finally {
			if(!executorService.isTerminated()) {
				Logger.e(this, "Executor did not shutdown. Force stopping!");
			}
			executorService.shutdownNow();
		}
    	return executorService.isTerminated();    	
    }
	
    public boolean isRunning() {
    	return (executorService != null && !executorService.isShutdown() && !executorService.isTerminated());
    }
}
