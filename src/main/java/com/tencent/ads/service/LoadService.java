package com.tencent.ads.service;

import android.graphics.Bitmap;

import com.tencent.ads.utility.ImageCache;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LoadService {

	private static final LoadService mLoadService = new LoadService();
	private ThreadPoolExecutor executor;

	private Queue<ImageLoad> queue;

	private LoadService() {
	}

	public static synchronized LoadService getInstance() {
		return mLoadService;
	}

	/**
	 * Marks every load offered to the queue so far as canceled.
	 */
	private void cancelAllTasks() {
		if (queue != null) {
			for (ImageLoad load : queue) {
				load.cancel();
			}
		}
	}

	/**
	 * Each call queues the load and submits a task. The pool uses 1 to 3 threads and holds at most
	 * 10 waiting tasks; beyond that the oldest waiting task is dropped silently and its listener
	 * is never called.
	 */
	public void loadImage(final ImageLoad load) {
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<ImageLoad>();
		}
		queue.offer(load);

		// A new executor is created once the previous one has been shut down; its threads that
		// are still finishing end on their own.
		if (executor == null || executor.isShutdown()) {
			 executor = new ThreadPoolExecutor(1, 3, 2, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(10),
					new ThreadPoolExecutor.DiscardOldestPolicy());
		}

		Runnable task = new Runnable() {

			@Override
			public void run() {
				String imgUrl = load.getUrl();
				Bitmap bm = null;
				if (!load.isCanceled()) {
					bm = ImageCache.loadImage(imgUrl);

					ImageLoad.LoadListener listener = load.getLoadListener();
					// Checked again after loading so that a load canceled during the download
					// delivers nothing. bm may be null.
					if (listener != null && !load.isCanceled()) {
						listener.onReceived(bm);
					}
				}
				queue.remove(load);
			}
		};
		executor.execute(task);
	}

	public void stop() {
		cancelAllTasks();
		// Canceled loads leave the queue; a task shutdownNow drops would never remove its own.
		if (queue != null) {
			queue.clear();
		}
		if (executor != null) {
			executor.shutdownNow();
		}
	}
}
