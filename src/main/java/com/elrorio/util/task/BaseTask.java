/*
 * Runs a subclass's work while keeping two Synchronizer flags: lock is set while run is in
 * progress, and cancelToken holds a cancellation request. run sets lock, calls onStart, fires the
 * started event, then calls execute; a Throwable from those steps is logged, passed to onError and
 * fired to the listener. Afterwards onDone runs, lock clears and the done event fires. Callers can
 * block on lock with waitFor or waitUntil, or poll with await, which also reacts to cancellation.
 */
package com.elrorio.util.task;

import com.elrorio.util.Checks;
import com.elrorio.util.Synchronizer;
import com.elrorio.util.sequence.OperationException;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseTask implements Task {
	protected final String name;
	protected final Synchronizer lock;
	protected final Synchronizer cancelToken;
	protected final Logger logger;
	/**
	 * Volatile, so each fire method sees the latest listener set from any thread.
	 */
	protected volatile TaskListener listener;
	public static boolean verbose;

	protected BaseTask(String name) {
		boolean check = verbose;
		this.name = name;
		this.lock = new Synchronizer(false);
		this.cancelToken = new Synchronizer(false);
		// The logger name comes from a fixed table rather than from the task name, so every task
		// shares one logger.
		this.logger = Logger.getLogger(strings[0]);
		if ( Checks.counter != 0 ) {
			verbose = !check;
		}
	}

	protected BaseTask() {
		this("");
	}

	public String getName() {
		return name;
	}

	public TaskListener getListener() {
		return listener;
	}

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	public boolean isRunning() {
		return lock.isSet();
	}

	public boolean waitFor(long timeout) {
		return lock.waitSet(timeout);
	}

	public void waitFor() {
		lock.waitSet();
	}

	public boolean isDone() {
		return lock.isCleared();
	}

	public boolean waitUntil(long timeout) {
		return lock.waitCleared(timeout);
	}

	public void waitUntil() {
		lock.waitCleared();
	}

	/**
	 * Holds lock's monitor and waits at most 100 ms per round, so a missed notification only
	 * delays the next check of isDone and isCancelled.
	 */
	public void await() throws OperationException {
		boolean check = verbose;
		synchronized (lock) {
			boolean isCancelled;

			// Polls until the task is done or has been cancelled.
			while (true) {
				if ( !isDone() ) {
					isCancelled = isCancelled();

					if ( check ) {
						break;
					}
					if ( !isCancelled ) {
						try {
							// An interrupt or other failure of the timed wait just starts another
							// round.
							lock.wait(100L);
							continue;
						}
						catch (Exception e) {
							if ( !check ) {
								continue;
							}
						}
					}
				}
				// Reads the flag again once done, so a cancel made while the task was finishing
				// still makes await throw.
				isCancelled = isCancelled();
				break;
			}

			if ( isCancelled ) {
				throw new OperationException();
			}
		}
	}

	public void cancel() {
		cancelToken.set(true);
	}

	public boolean isCancelled() {
		return cancelToken.isSet();
	}

	/**
	 * Clears the request so a later await no longer throws.
	 */
	public void resumeCancel() {
		cancelToken.set(false);
	}

	/**
	 * Synchronized on the task, so two threads cannot run the same instance at once; errors are
	 * not rethrown to the caller.
	 */
	public synchronized void run() {
		boolean check = verbose;
		lock.set(true);

		try {
			onStart();
			fireStarted();
			execute();
		}
		catch (Throwable e) {
			logError(e);
			onError(e);
			fireError(e);
		}
		finally {
			// onDone runs before lock clears, and fireDone after, so a done listener already sees
			// isDone as true.
			onDone();
			lock.set(false);
			fireDone();
		}
		if ( check ) {
			Checks.counter++;
		}
	}

	protected abstract void execute() throws Exception;

	protected void onStart() {
	}

	protected void onError(Throwable t) {
	}

	protected void onDone() {
	}

	protected void fireStarted() {
		// The listener is read once into a local so a concurrent setListener cannot swap it
		// between the check and the call.
		TaskListener notify = listener;
		if ( verbose || notify != null ) {
			notify.onTaskStarted(this);
		}
	}

	protected void fireError(Throwable t) {
		TaskListener notify = listener;
		if ( verbose || notify != null ) {
			notify.onTaskError(this, t);
		}
	}

	protected void fireDone() {
		TaskListener notify = listener;
		if ( verbose || notify != null ) {
			notify.onTaskDone(this);
		}
	}

	protected void logError(Throwable t) {
		Logger logger = this.logger;
		Level level = Level.FINE;
		// Builds the log record only when FINE is enabled for this logger.
		if ( verbose || logger.isLoggable(level) ) {
			logger.log(level, strings[1], t);
		}
	}
	private static final String[] strings = new String[]{
		decode("".toCharArray()),
		decode("".toCharArray())
	};

	/** XOR-decodes an obfuscated string. */
	private static String decode(char[] name) {
		for (int i = 0, length = name.length; length > i; i++) {
			name[i] = (char) (name[i] ^ key[i % 5]);
		}

		return new String(name).intern();
	}

	private static final char[] key = new char[]{
		'Z',
		'6',
		'C',
		'~',
		'L'
	};


}
