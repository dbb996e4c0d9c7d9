package com.elrorio.inet.util;

/**
 * Timer thread for {@link TimedSocket}: raises its stop flag once the timeout has passed,
 * or earlier when the connecting thread sets it.
 */
class TimedSocket$SleepThread extends Thread {
	private volatile boolean stop;
	private final long timeout;

	public TimedSocket$SleepThread(final boolean stop, final long timeout) {
		this.stop = stop;
		this.timeout = timeout;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			Thread.sleep(timeout);
		} catch (final InterruptedException e) {
			// stop now
		}
		setStop(true);
	}

	public boolean getStop() {
		return stop;
	}

	public void setStop(final boolean stop) {
		this.stop = stop;
	}
}
