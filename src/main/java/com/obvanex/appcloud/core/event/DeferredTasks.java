/*
 * Runs tasks one at a time in FIFO order. post runs a task at once when idle and queues it
 * otherwise. Each task must call next when it finishes, or the queue stalls.
 */
package com.obvanex.appcloud.core.event;

import java.util.LinkedList;

/**
 * 依次执行的任务队列：空闲时立即执行，否则排队；任务完成时调用next()执行下一个
 */
public final class DeferredTasks {

	public interface DeferredTask extends Runnable {
	}

	private final LinkedList<DeferredTask> queue = new LinkedList<DeferredTask>();
	private boolean running = false;

	public void post(DeferredTask task) {
		this.queue.add(task);
		if (!this.running) {
			next();
		}
	}

	public void next() {
		DeferredTask task = this.queue.poll();
		// running drops to false only when next finds the queue empty.
		this.running = task != null;
		if (task != null) {
			task.run();
		}
	}
}
