/*
 * Two process-wide pools: a fixed pool with one thread per CPU for compute work, and an IO pool
 * whose core size executeIOTask switches between CPU_COUNT and twice that after each submission,
 * based on queue length and active threads. The IO queue holds only two tasks, so extra threads
 * start early. When the maximum is reached, the rejection handler raises it and resubmits. IO
 * threads set a background priority on themselves before running work, and shutdown stops both
 * pools.
 */
package com.obtatec.ad.sdkbase.common.schedule;

import android.os.Process;

import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工具类
 * <li>分为IO线程和CPU线程两种
 * <li>CPU线程为全局唯一，固定线程数为CPU数
 * <li>IO线程为全局唯一，核心线程数在CPU数与2倍CPU数之间动态调整，任务被拒绝时最大线程数加10
 */
public final class MultipleExecutor {
	private static final String TAG = "MultipleExecutor";

	private static final ExecutorService EXECUTOR;//CPU计算线程
	private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR;//IO操作线程
	
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int MAX_CORE_SIZE = CPU_COUNT * 2;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE = 5;
	
	/**
	 * Capacity 2 matters because ThreadPoolExecutor adds threads beyond the core size only when
	 * the queue is full, so a third waiting task starts a new thread, up to the maximum.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(2); 
	private static final ThreadFactory sThreadFactory = new ProcessPriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND);
	
	/**
	 * Called when the IO pool is at its maximum and the queue is full; raises the maximum by 10
	 * and resubmits, and nothing in this class lowers it again. After shutdown the task is dropped.
	 */
	private static final RejectedExecutionHandler sHandler = new RejectedExecutionHandler() {

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			// Resubmitting to a shut-down pool would call this handler again and loop, so the task
			// is discarded instead.
			if (executor.isShutdown()) {
				return;
			}
			// Example: at a maximum of 128 with a full queue, a rejected task raises it to 138,
			// and execute then either queues the task or starts a thread for it.
			THREAD_POOL_EXECUTOR.setMaximumPoolSize(THREAD_POOL_EXECUTOR
					.getMaximumPoolSize() + 10);
			executor.execute(r);
		}

	};
	
	static {
		// newFixedThreadPool uses the default thread factory, so these threads do not get the
		// background priority.
		EXECUTOR = Executors.newFixedThreadPool(CPU_COUNT);
		// The core size starts at CPU_COUNT, and idle threads above the core size exit after
		// KEEP_ALIVE seconds.
		THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CPU_COUNT,
				MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue,
				sThreadFactory, sHandler);
	}
	
	/**
	 * Submits a value-returning task for execution and returns a Future
	 * representing the pending results of the task
	 */
	public static <T> Future<T> submitTask(Callable<T> callable) {
		return EXECUTOR.submit(callable);
	}
	
	public static <T> Future<T> submitIOTask(Callable<T> callable) {
		return THREAD_POOL_EXECUTOR.submit(callable);
	}
	
	/**
	 * 在CPU计算线程上执行task
	 */
	public static void executeTask(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}
	
	/**
	 * 在IO处理线程上执行task(动态变化)
	 */
	public static void executeIOTask(Runnable runnable) {
		THREAD_POOL_EXECUTOR.execute(runnable);
		int coreSize = THREAD_POOL_EXECUTOR.getCorePoolSize();
		// Both counts are snapshots that other threads change concurrently, so the resizing below
		// is approximate.
		int activeThreadSize = THREAD_POOL_EXECUTOR.getActiveCount();
		AdLogUtils.d("executeIOTask coreSize = " + coreSize
				+ ", queueSize = " + sPoolWorkQueue.size()
				+ ", size = " + THREAD_POOL_EXECUTOR.getPoolSize()+ ", " + activeThreadSize);
		/* queueSize > 0 说明活动线程到达CPU数后，开始排队等待 */
		if (sPoolWorkQueue.size() > 0 && activeThreadSize >= CPU_COUNT) {
			/* 增大核心线程数到最大核心线程数 */ 
			if (MAX_CORE_SIZE != coreSize) {
				// Raising the core size lets the pool start new threads right away for queued
				// tasks; with 4 CPUs it goes from 4 to 8.
				THREAD_POOL_EXECUTOR.setCorePoolSize(MAX_CORE_SIZE);
			}
			/* 活动线程数少于cpu数时，将核心线程数恢复为cpu数 */
		} else if (CPU_COUNT != coreSize && activeThreadSize < CPU_COUNT) {
			// Lowering the core size ends excess threads only when they next become idle; running
			// tasks are not interrupted.
			THREAD_POOL_EXECUTOR.setCorePoolSize(CPU_COUNT);
		}
		AdLogUtils.d("executeIOTask coreSize = " + THREAD_POOL_EXECUTOR.getCorePoolSize()
                + ", queueSize = " + sPoolWorkQueue.size() + ", size = "
                + THREAD_POOL_EXECUTOR.getPoolSize() + ", activesize = "
                + THREAD_POOL_EXECUTOR.getActiveCount());
	}
	
	public static void shutdown() {
		EXECUTOR.shutdown();
		THREAD_POOL_EXECUTOR.shutdown();
	}
	
	private static final class ProcessPriorityThreadFactory implements ThreadFactory {
		private final int threadPriority;
		private final AtomicInteger mCount = new AtomicInteger(1);

		public ProcessPriorityThreadFactory(int threadPriority) {
			this.threadPriority = threadPriority;
		}
		
		@Override
		public Thread newThread(Runnable r) {
			// The atomic counter numbers threads from 1 without duplicates even when threads are
			// created concurrently.
			return new Thread(new PriorityRunnableWrapper(r, threadPriority),
					"gionee_ad Thread #" + mCount.getAndIncrement());
		}
		
		private static final class PriorityRunnableWrapper implements Runnable {
			private final Runnable originalRunnable;
			private final int threadPriority;

			public PriorityRunnableWrapper(Runnable originalRunnable,
					int threadPriority) {
				this.originalRunnable = originalRunnable;
				this.threadPriority = threadPriority;
			}

			@Override
			public void run() {
				// The single-argument Process.setThreadPriority applies to the calling thread, so
				// the priority has to be set inside the new thread.
				Process.setThreadPriority(threadPriority);
				originalRunnable.run();
			}
		}
	}
}
