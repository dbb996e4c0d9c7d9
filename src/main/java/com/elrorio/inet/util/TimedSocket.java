/*
 * Opens a TCP socket to a host and port within a time limit, optionally through a proxy, bound to
 * a local address or with set buffer sizes. Each public getSocket overload reads a system property
 * named in the decoded string table. When isProxyProperty matches it, a SocketThread connects in
 * the background while a SleepThread counts down, and awaitConnection watches their shared stop
 * flag to return the socket, rethrow the thread's error or report a timeout. Otherwise the
 * caller's own thread connects, through createSocket or, for the proxy overload,
 * getSocketUsingProxy.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TimedSocket {
	/**
	 * Decoded text: index 0 is a property name, 4 to 7 are prefixes, 8 and 10 to 12 are class
	 * names, 9 and 13 are method names, and 1 to 3 go into messages. The static block near the end
	 * of the class fills it.
	 */
	private static final String[] strings = new String[14];
	public static int state;

	/**
	 * The name is resolved first, so an unknown host fails with UnknownHostException before any
	 * thread or timer starts.
	 */
	public static Socket getSocket(final String host, final int port, final long timeout) throws IOException {
		return getSocket(InetAddress.getByName(host), port, timeout);
	}

	/**
	 * Zeros for the buffer sizes tell createSocket to leave them as they are, and the null local
	 * address skips binding.
	 */
	public static Socket getSocket(final InetAddress host, final int port, final long timeout) throws IOException {
		final String property = System.getProperty(TimedSocket.strings[0]);
		Socket socket;
		// A property starting with one of the listed prefixes selects the threaded path with a
		// timer. Any other value connects on the caller's thread.
		if (isProxyProperty(property)) {
			socket =
					awaitConnection(timeout, new SocketThread(host, port, timeout));
		} else {
			socket = createSocket(host, port, timeout, 0, 0, null, 0);
		}
		return socket;
	}

	public static Socket getSocket(final String host, final int port, final long timeout, final int sndBufSize, final int rcvBufSize) throws IOException {
		return getSocket(InetAddress.getByName(host), port, timeout, sndBufSize, rcvBufSize);
	}

	/**
	 * Sizes take effect only when positive. For example, a sndBufSize of 0 leaves the send buffer
	 * untouched.
	 */
	public static Socket getSocket(final InetAddress host, final int port, final long timeout, final int sndBufSize, final int rcvBufSize) throws IOException {
		final String property = System.getProperty(TimedSocket.strings[0]);
		Socket socket;
		if (isProxyProperty(property)) {
			socket =
					awaitConnection(timeout,
							new SocketThread(host, port, timeout, sndBufSize, rcvBufSize));
		} else {
			socket = createSocket(host, port, timeout, sndBufSize, rcvBufSize, null, 0);
		}
		return socket;
	}

	/**
	 * The local address and port are bound before connecting on both paths.
	 */
	public static Socket getSocket(final InetAddress host, final int port, final InetAddress localAddress, final int localPort, final long timeout) throws IOException {
		final String property = System.getProperty(TimedSocket.strings[0]);
		Socket socket;
		if (isProxyProperty(property)) {
			socket =
					awaitConnection(timeout, new SocketThread(host, port,
							localAddress, localPort, timeout));
		} else {
			socket = createSocket(host, port, timeout, 0, 0, localAddress, localPort);
		}
		return socket;
	}

	public static Socket getSocket(final InetAddress host, final int port, final InetAddress localAddress, final int localPort, final long timeout, final int sndBufSize, final int rcvBufSize) throws IOException {
		final String property = System.getProperty(TimedSocket.strings[0]);
		Socket socket;
		if (isProxyProperty(property)) {
			socket =
					awaitConnection(timeout, new SocketThread(host, port,
							localAddress, localPort, timeout, sndBufSize,
							rcvBufSize));
		} else {
			socket =
					createSocket(host, port, timeout, sndBufSize, rcvBufSize,
							localAddress, localPort);
		}
		return socket;
	}

	public static Socket getSocket(final String host, final int port, final long timeout, final String proxyHost, final int proxyPort, final String proxyUser, final String proxyPasswd, String proxyType) throws IOException {
		Socket socket;
		final String property = System.getProperty(TimedSocket.strings[0]);
		if (isProxyProperty(property)) {
			SocketThread thread;
			try {
				// If the name cannot be resolved here, the thread is built from the raw name
				// instead, and getSocketUsingProxy hands that name to the proxy.
				final InetAddress hostAddress = InetAddress.getByName(host);
				thread =
						new SocketThread(hostAddress, port, timeout,
								proxyHost, proxyPort, proxyUser, proxyPasswd, proxyType);
			} catch (final Exception ee) {
				thread =
						new SocketThread(host, port, timeout, proxyHost, proxyPort, proxyUser,
								proxyPasswd, proxyType);
			}
			socket = awaitConnection(timeout, thread);
		} else {
			// Here a resolution failure propagates as UnknownHostException, so this path needs a
			// host that resolves locally.
			final InetAddress hostAddress = InetAddress.getByName(host);
			final SocketThread thread =
					new SocketThread(hostAddress, port, timeout, proxyHost,
							proxyPort, proxyUser, proxyPasswd, proxyType);
			try {
				// Connects through the proxy on the calling thread. The timeout reaches only the
				// proxy's connect call.
				socket = thread.getSocketUsingProxy();
				// getSocketUsingProxy reports failure as null. Null becomes an exception with a
				// table message, rewrapped as IOException that keeps only the message.
				if (socket == null) {
					throw new Exception(TimedSocket.strings[3]);
				}
			} catch (final Exception ee) {
				throw new IOException(ee.getMessage());
			}
		}
		return socket;
	}

	private static Socket awaitConnection(final long timeout, final SocketThread thread) throws IOException {
		final SleepThread sleep = new SleepThread(false, timeout);
		// The timer must be attached before start, because run ends by setting that timer's stop
		// flag.
		SocketThread.attachSleepThread(thread, sleep);
		thread.start();
		sleep.start();
		// Polls the volatile stop flag without pausing. It becomes true when the timer expires or
		// when SocketThread.run finishes, whichever comes first.
		while (true) {
			if (sleep.getStop()) {
				// A connection is checked first, so a socket published just as the timer fired is
				// still returned.
				if (thread.isConnected()) {
					return thread.getSocket();
				}
				if (thread.isError()) {
					final IOException ie = thread.getException();
					thread.setRunning(false);
					throw ie;
				}
				// Clearing running stops the retry loop in run at its next check, but a connect
				// call already in progress is not cut short. The message puts the timeout between
				// two table strings, so a timeout of 5000 appears as 5000.
				thread.setRunning(false);
				throw new InterruptedIOException(TimedSocket.strings[1]
						+ timeout + TimedSocket.strings[2]);
			}
		}
	}

	/**
	 * Creates an unconnected socket by reflection, using table names for each class and method,
	 * then connects it with the timeout. Buffer sizes are applied only after the connection
	 * exists.
	 */
	private static Socket createSocket(final InetAddress host, final int port, final long timeout, final int sndBufSize, final int rcvBufSize, final InetAddress localHost, final int localPort) throws IOException {
		try {
			final Class socketClazz =
					Class.forName(TimedSocket.strings[10]);
			final Socket sock = (Socket) socketClazz.newInstance();
			final Class inetSockClazz =
					Class.forName(TimedSocket.strings[12]);
			final Class argList[] =
					{ inetSockClazz, Integer.TYPE };
			final Class socketAddrClazz =
					Class.forName(TimedSocket.strings[11]);
			final Class consAddrClazz[] =
					{ socketAddrClazz, Integer.TYPE };
			final Class addressClazz = Class.forName(TimedSocket.strings[8]);
			final Constructor constructor =
					addressClazz.getConstructor(consAddrClazz);
			final Object args[] = new Object[2];

			// Binding happens only for a non-null local address, and it must precede the connect
			// call.
			if (localHost != null) {
				args[0] = localHost;
				args[1] = new Integer(localPort);
				final Object localSocketAddress = constructor.newInstance(args);
				final Object localList[] = { localSocketAddress };
				final Class argClazzList[] = { inetSockClazz };
				final Method method =
						socketClazz.getMethod(TimedSocket.strings[13],
								argClazzList);
				method.invoke(sock, localList);
			}
			args[0] = host;
			args[1] = new Integer(port);
			final Object inetSocketAddress = constructor.newInstance(args);
			// The long timeout is narrowed to int here, so only values up to Integer.MAX_VALUE
			// pass through unchanged.
			final Object objList[] = { inetSocketAddress, new Integer((int) timeout) };
			final Method method = socketClazz.getMethod(TimedSocket.strings[9], argList);
			method.invoke(sock, objList);

			if (sndBufSize > 0) {
				sock.setSendBufferSize(sndBufSize);
			}
			if (rcvBufSize > 0) {
				sock.setReceiveBufferSize(rcvBufSize);
			}
			return sock;
		} catch (final Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * True when the value starts with any of four table prefixes. Text after a prefix does not
	 * prevent a match.
	 */
	private static final boolean isProxyProperty(final String property) {
		return (property.startsWith(TimedSocket.strings[6])
				|| property.startsWith(TimedSocket.strings[4])
				|| property.startsWith(TimedSocket.strings[7]) || property.startsWith(TimedSocket.strings[5]));
	}

	// Decodes the string table with a repeating five-character XOR key.
	static {
		final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		for (int n = 0; n < encoded.length; n++) {
			final char[] c = encoded[n].toCharArray();
			for (int i = 0; i < c.length; i++) {
				char c0;
				switch (i % 5) {
				case 0:
					c0 = 123;
					break;
				case 1:
					c0 = 100;
					break;
				case 2:
					c0 = 115;
					break;
				case 3:
					c0 = 95;
					break;
				default:
					c0 = 31;
					break;
				}
				c[i] ^= c0;
			}
			strings[n] = (new String(c)).intern();
		}
	}

	/**
	 * run keeps trying until it gets a socket, hits an error other than a refused connection, or
	 * has running cleared by awaitConnection. It then publishes its result in the volatile socket
	 * field and sets the attached timer's stop flag.
	 */
	static class SocketThread extends Thread {
		private volatile Socket socket;
		private InetAddress address;
		private int port;
		private IOException error;
		private long timeout;
		private InetAddress localAddress;
		private int localPort;
		private boolean running;
		/**
		 * Index 0 is the default proxy type and the SOCKS match, 2 is the HTTP match, and 1 is the
		 * message for an unknown type.
		 */
		private static final String strings[] = new String[3];
		private int sndBufSize;
		private int rcvBufSize;
		private boolean useProxy;
		private String proxyHost;
		private int proxyPort;
		private String proxyUser;
		private String proxyPass;
		private String proxyType;
		private String hostName;
		private SleepThread sleep;

		/**
		 * Each constructor first resets the fields to defaults: no local bind, buffers at -1
		 * meaning unset, no proxy, proxy port 1080 and the table's default type. It then copies
		 * its arguments.
		 */
		public SocketThread(final InetAddress host, final int port, final long timeout) {
			socket = null;
			address = null;
			this.port = 0;
			error = null;
			this.timeout = 0L;
			localAddress = null;
			localPort = 0;
			running = false;
			sndBufSize = -1;
			rcvBufSize = -1;
			useProxy = false;
			proxyPort = 1080;
			proxyType = SocketThread.strings[0];
			hostName = null;
			sleep = null;
			address = host;
			this.port = port;
			this.timeout = timeout;
		}

		/**
		 * Keeps only the name, leaving address null. In the code shown, this form is reached only
		 * through the proxy constructor, whose getSocketUsingProxy sends the name on.
		 */
		public SocketThread(final String host, final int port, final long timeout) {
			socket = null;
			address = null;
			this.port = 0;
			error = null;
			this.timeout = 0L;
			localAddress = null;
			localPort = 0;
			running = false;
			sndBufSize = -1;
			rcvBufSize = -1;
			useProxy = false;
			proxyPort = 1080;
			proxyType = SocketThread.strings[0];
			hostName = null;
			sleep = null;
			hostName = host;
			this.port = port;
			this.timeout = timeout;
		}

		public SocketThread(final InetAddress host, final int port, final long timeout, final int sndBufSize, final int rcvBufSize) {
			socket = null;
			address = null;
			this.port = 0;
			error = null;
			this.timeout = 0L;
			localAddress = null;
			localPort = 0;
			running = false;
			this.sndBufSize = -1;
			this.rcvBufSize = -1;
			useProxy = false;
			proxyPort = 1080;
			proxyType = SocketThread.strings[0];
			hostName = null;
			sleep = null;
			address = host;
			this.port = port;
			this.timeout = timeout;
			this.sndBufSize = sndBufSize;
			this.rcvBufSize = rcvBufSize;
		}

		public SocketThread(final InetAddress host, final int port, final InetAddress localHost, final int localPort, final long timeout) {
			socket = null;
			address = null;
			this.port = 0;
			error = null;
			this.timeout = 0L;
			localAddress = null;
			this.localPort = 0;
			running = false;
			sndBufSize = -1;
			rcvBufSize = -1;
			useProxy = false;
			proxyPort = 1080;
			proxyType = SocketThread.strings[0];
			hostName = null;
			sleep = null;
			address = host;
			this.port = port;
			localAddress = localHost;
			this.localPort = localPort;
			this.timeout = timeout;
		}

		public SocketThread(final InetAddress host, final int port, final InetAddress localHost, final int localPort, final long timeout, final int sndBufSize, final int rcvBufSize) {
			socket = null;
			address = null;
			this.port = 0;
			error = null;
			this.timeout = 0L;
			localAddress = null;
			this.localPort = 0;
			running = false;
			this.sndBufSize = -1;
			this.rcvBufSize = -1;
			useProxy = false;
			proxyPort = 1080;
			proxyType = SocketThread.strings[0];
			hostName = null;
			sleep = null;
			address = host;
			this.port = port;
			localAddress = localHost;
			this.localPort = localPort;
			this.timeout = timeout;
			this.sndBufSize = sndBufSize;
			this.rcvBufSize = rcvBufSize;
		}

		/**
		 * Proxy constructors reuse the three-argument setup and switch useProxy on. No local
		 * address is set, so run takes its first branch.
		 */
		public SocketThread(final InetAddress host, final int port, final long timeout, final String proxyHost, final int proxyPort, final String proxyUser, final String proxyPass, final String proxyType) {
			this(host, port, timeout);
			useProxy = true;
			this.proxyHost = proxyHost;
			this.proxyUser = proxyUser;
			this.proxyPort = proxyPort;
			this.proxyPass = proxyPass;
			this.proxyType = proxyType;
		}

		public SocketThread(final String host, final int port, final long timeout, final String proxyHost, final int proxyPort, final String proxyUser, final String proxyPass, final String proxyType) {
			this(host, port, timeout);
			useProxy = true;
			this.proxyHost = proxyHost;
			this.proxyUser = proxyUser;
			this.proxyPort = proxyPort;
			this.proxyPass = proxyPass;
			this.proxyType = proxyType;
		}

		@Override
		public void run() {
			Socket s = null;
			// The loop continues while running is true. setRunning(false) from awaitConnection
			// after a timeout stops further attempts.
			for (running = true; running;) {
				try {
					if (localAddress == null) {
						if (!useProxy) {
							s = new Socket(address, port);
						} else {
							s = getSocketUsingProxy();
						}
						// A null from the proxy path means that attempt failed, so it is retried
						// at once rather than reported.
						if (s == null) {
							continue;
						}
						configureBuffers(s);
						running = false;
						break;
					}

					// The local-address path ignores proxy settings. Once running becomes false,
					// the loop condition ends it.
					s = new Socket(address, port, localAddress, localPort);
					configureBuffers(s);
					running = false;
				} catch (final ConnectException ce) {
					continue;
				} catch (final IOException io) {
					error = io;
					running = false;
					break;
				} catch (final Exception e) {
					e.printStackTrace();
					error = new IOException(e.getMessage());
					running = false;
					break;
				}
			}

			// The socket is written before the stop flag, so awaitConnection sees it through
			// isConnected once it observes the flag. On error, s may be null.
			socket = s;
			sleep.setStop(true);
		}

		public Socket getSocketUsingProxy() throws Exception {
			Proxy proxy = null;
			// A null type falls back to the table default, which is also stored back into the
			// field.
			if (proxyType == null) {
				proxyType = SocketThread.strings[0];
			}

			final boolean http = proxyType.equals(SocketThread.strings[2]);
			final boolean socks = proxyType.equals(SocketThread.strings[0]);
			if (http) {
				final ProxyHTTP proxyHTTP = new ProxyHTTP(proxyHost, proxyPort);
				proxyHTTP.setUserPasswd(proxyUser, proxyPass);
				proxy = proxyHTTP;
			} else if (socks) {
				final ProxySOCKS5 proxySOCKS = new ProxySOCKS5(proxyHost, proxyPort);
				proxySOCKS.setUserPasswd(proxyUser, proxyPass);
				proxy = proxySOCKS;
			} else {
				throw new Exception(SocketThread.strings[1]);
			}
			String hostName;
			// A resolved address is sent to the proxy as its numeric text form. Otherwise the
			// unresolved name is sent.
			hostName = address == null ? this.hostName :
					address.getHostAddress();

			Socket socket;
			try {
				// Any failure while connecting or fetching the socket becomes a null return.
				// Callers turn null into a retry or an exception.
				proxy.connect(null, hostName, port, timeout);
				socket = proxy.getSocket();
			} catch (final Exception e) {
				socket = null;
			}
			return socket;
		}

		public boolean isConnected() {
			return socket != null;
		}

		public boolean isRunning() {
			return running;
		}

		public void setRunning(final boolean value) {
			running = value;
		}

		public boolean isError() {
			return error != null;
		}

		public Socket getSocket() {
			return socket;
		}

		public IOException getException() {
			return error;
		}

		/**
		 * Non-positive sizes, including the -1 default, leave the socket's buffers unchanged.
		 */
		private void configureBuffers(final Socket socket) throws SocketException {
			if (sndBufSize > 0) {
				socket.setSendBufferSize(sndBufSize);
			}
			if (rcvBufSize > 0) {
				socket.setReceiveBufferSize(rcvBufSize);
			}
		}

		private void setSleepThread(final SleepThread sleep) {
			this.sleep = sleep;
		}

		/**
		 * Called by awaitConnection to attach the timer before either thread starts.
		 */
		static void attachSleepThread(final SocketThread sock, final SleepThread sleep) {
			sock.setSleepThread(sleep);
		}

		// Decodes the string table with a repeating five-character XOR key.
		static {
			final String[] encoded = { "", "", "" };
			for (int n = 0; n < encoded.length; n++) {
				final char[] c = encoded[n].toCharArray();
				for (int i = 0; i < c.length; i++) {
					char c1;
					switch (i % 5) {
					case 0:
						c1 = '\037';
						break;
					case 1:
						c1 = '0';
						break;
					case 2:
						c1 = 'X';
						break;
					case 3:
						c1 = 'G';
						break;
					default:
						c1 = 'c';
						break;
					}
					c[i] ^= c1;
				}
				SocketThread.strings[n] = (new String(c)).intern();
			}
		}
	}

	/**
	 * Timer thread for {@link TimedSocket}: raises its stop flag once the timeout has passed,
	 * or earlier when the connecting thread sets it.
	 */
	static class SleepThread extends Thread {
		private volatile boolean stop;
		private final long timeout;

		public SleepThread(final boolean stop, final long timeout) {
			this.stop = stop;
			this.timeout = timeout;
			// As a daemon, a timer still sleeping does not keep the JVM running.
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				Thread.sleep(timeout);
			} catch (final InterruptedException e) {
				// stop now
			}
			// Reached after a full sleep or an interrupt, so an interrupted timer also reports
			// stop.
			setStop(true);
		}

		public boolean getStop() {
			return stop;
		}

		/**
		 * SocketThread.run also calls this, which ends the wait before the timeout.
		 */
		public void setStop(final boolean stop) {
			this.stop = stop;
		}
	}
}
