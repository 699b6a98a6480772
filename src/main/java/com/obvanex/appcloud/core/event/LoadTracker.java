/*
 * onPageCreated marks the page as loading, and onPageSwitched and onPageFinished both mark it
 * ready through setReady. runWhenReady runs a task at once when ready and queues it otherwise.
 * Load listeners fire only on the next setReady, even if the page was already ready when they were
 * added, and each listener and queued task runs once.
 */
package com.obvanex.appcloud.core.event;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟踪当前页面是否加载完成：新建页面时进入加载中，切换到已有页面或页面加载完成时就绪，
 * 就绪时执行一次登记的监听和排队的任务
 */
public final class LoadTracker {

	public interface LoadListener {
		void onDone();
	}

	public interface Task {
		void run();
	}

	private boolean ready = true;
	private final List<LoadListener> listeners = new ArrayList<LoadListener>();
	private final List<Task> tasks = new ArrayList<Task>();

	public LoadTracker() {
	}

	/**
	 * 新建页面，开始加载
	 */
	public void onPageCreated() {
		this.ready = false;
	}

	/**
	 * 切换到已有的页面
	 */
	public void onPageSwitched() {
		setReady();
	}

	/**
	 * 页面加载完成
	 */
	public void onPageFinished() {
		setReady();
	}

	/**
	 * 下一次就绪时通知，只通知一次
	 */
	public void addLoadListener(LoadListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * 就绪时立即执行，否则等到就绪时执行
	 */
	public void runWhenReady(Task task) {
		if (this.ready) {
			task.run();
		} else {
			this.tasks.add(task);
		}
	}

	private void setReady() {
		this.ready = true;
		// Copying and clearing before the calls means a listener or task that registers again
		// waits for the next ready, and the lists are never changed while being walked. Listeners
		// run before tasks.
		List<LoadListener> doneListeners = new ArrayList<LoadListener>(this.listeners);
		List<Task> readyTasks = new ArrayList<Task>(this.tasks);
		this.listeners.clear();
		this.tasks.clear();
		for (LoadListener listener : doneListeners) {
			listener.onDone();
		}
		for (Task task : readyTasks) {
			task.run();
		}
	}
}
