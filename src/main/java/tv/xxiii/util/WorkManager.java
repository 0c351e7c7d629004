/*
 * Runs posted Work on a fixed pool of threads sharing one FIFO queue guarded by this object's
 * monitor. post and requestStop both wake every waiting worker, which rechecks the queue and the
 * volatile stop flag.
 */
package tv.xxiii.util;

import java.util.LinkedList;

public class WorkManager {
	private Worker[] workers;
	private volatile boolean stopRequested = false;
	LinkedList queue = new LinkedList();

	public WorkManager() {
		this(3);
	}

	private synchronized void wakeAll() {
		notifyAll();
	}

	private synchronized void awaitWork() {
		try {
			wait();
		} catch (InterruptedException ignore) {
			// An interrupt of any one waiting worker stops the whole pool.
			requestStop();
		}
	}

	public WorkManager(int worker_count, String prefix) {
		workers = new Worker[worker_count];
		for (int ii = 0; ii < worker_count; ii++) {
			Worker worker = new Worker();
			workers[ii] = worker;
			new Thread(worker, prefix + "-" + ii).start();
		}
	}

	private class Worker implements Runnable {
		private final WorkManager manager;

		private Worker() {
			manager = WorkManager.this;
		}

		public void run() {
			while (!manager.stopRequested) {
				Work work = manager.takeWork();
				// Work runs outside the monitor, so other threads can post while it executes.
				if (work != null)
					work.doWork();
			}
		}
	}

	public WorkManager(int worker_count) {
		this(worker_count, "tv.xxiii.WorkManager");
	}

	public void requestStop() {
		stopRequested = true;
		wakeAll();
	}

	public synchronized void post(Work work) {
		queue.addLast(work);
		wakeAll();
	}

	private synchronized Work pollWork() {
		if (queue.isEmpty())
			return null;
		else
			return (Work) queue.removeFirst();
	}

	// Blocks until work is available or a stop has been requested.
	private synchronized Work takeWork() {
		Work rv;
		// The loop guards against spurious wakeups, and queued work is still returned after a stop
		// request.
		while ((rv = pollWork()) == null && !stopRequested) {
			awaitWork();
		}
		return rv;
	}

	interface Marker {
	}
}
