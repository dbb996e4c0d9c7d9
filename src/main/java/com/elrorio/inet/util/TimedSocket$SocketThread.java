package com.elrorio.inet.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class TimedSocket$SocketThread extends Thread {
	private volatile Socket socket;
	private InetAddress address;
	private int port;
	private IOException error;
	private long timeout;
	private InetAddress localAddress;
	private int localPort;
	private boolean running;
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
	private TimedSocket$SleepThread sleep;

	public TimedSocket$SocketThread(final InetAddress host, final int port, final long to) {
		socket = null;
		address = null;
		this.port = 0;
		error = null;
		timeout = 0L;
		localAddress = null;
		localPort = 0;
		running = false;
		sndBufSize = -1;
		rcvBufSize = -1;
		useProxy = false;
		proxyPort = 1080;
		proxyType = TimedSocket$SocketThread.strings[0];
		hostName = null;
		sleep = null;
		address = host;
		this.port = port;
		timeout = to;
	}

	public TimedSocket$SocketThread(final String host, final int port, final long to) {
		socket = null;
		address = null;
		this.port = 0;
		error = null;
		timeout = 0L;
		localAddress = null;
		localPort = 0;
		running = false;
		sndBufSize = -1;
		rcvBufSize = -1;
		useProxy = false;
		proxyPort = 1080;
		proxyType = TimedSocket$SocketThread.strings[0];
		hostName = null;
		sleep = null;
		hostName = host;
		this.port = port;
		timeout = to;
	}

	public TimedSocket$SocketThread(final InetAddress host, final int port, final long to, final int sndBufSize, final int rcvBufSize) {
		socket = null;
		address = null;
		this.port = 0;
		error = null;
		timeout = 0L;
		localAddress = null;
		localPort = 0;
		running = false;
		this.sndBufSize = -1;
		this.rcvBufSize = -1;
		useProxy = false;
		proxyPort = 1080;
		proxyType = TimedSocket$SocketThread.strings[0];
		hostName = null;
		sleep = null;
		address = host;
		this.port = port;
		timeout = to;
		this.sndBufSize = sndBufSize;
		this.rcvBufSize = rcvBufSize;
	}

	public TimedSocket$SocketThread(final InetAddress host, final int port, final InetAddress localHost, final int localPort, final long timeout) {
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
		proxyType = TimedSocket$SocketThread.strings[0];
		hostName = null;
		sleep = null;
		address = host;
		this.port = port;
		localAddress = localHost;
		this.localPort = localPort;
		this.timeout = timeout;
	}

	public TimedSocket$SocketThread(final InetAddress host, final int port, final InetAddress localHost, final int localPort, final long timeout, final int sndBufSize, final int rcvBufSize) {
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
		proxyType = TimedSocket$SocketThread.strings[0];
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

	public TimedSocket$SocketThread(final InetAddress host, final int port, final long timeout, final String proxyServer, final int proxyPort, final String proxyU, final String proxyP, final String proxyT) {
		this(host, port, timeout);
		useProxy = true;
		proxyHost = proxyServer;
		proxyUser = proxyU;
		this.proxyPort = proxyPort;
		proxyPass = proxyP;
		proxyType = proxyT;
	}

	public TimedSocket$SocketThread(final String host, final int port, final long timeout, final String proxyServer, final int proxyPort, final String proxyU, final String proxyP, final String proxyT) {
		this(host, port, timeout);
		useProxy = true;
		proxyHost = proxyServer;
		proxyUser = proxyU;
		this.proxyPort = proxyPort;
		proxyPass = proxyP;
		proxyType = proxyT;
	}

	@Override
	public void run() {
		Socket s = null;
		for (running = true; running;) {
			try {
				if (localAddress == null) {
					if (!useProxy) {
						s = new Socket(address, port);
					} else {
						s = getSocketUsingProxy();
					}
					if (s == null) {
						continue;
					}
					configureBuffers(s);
					running = false;
					break;
				}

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

		socket = s;
		sleep.setStop(true);
	}

	public Socket getSocketUsingProxy() throws Exception {
		Object proxy = null;
		if (proxyType == null) {
			proxyType = TimedSocket$SocketThread.strings[0];
		}

		final boolean http = proxyType.equals(TimedSocket$SocketThread.strings[2]);
		final boolean socks = proxyType.equals(TimedSocket$SocketThread.strings[0]);
		if (http) {
			final ProxyHTTP proxyHTTP = new ProxyHTTP(proxyHost, proxyPort);
			proxyHTTP.setUserPasswd(proxyUser, proxyPass);
			proxy = proxyHTTP;
		} else if (socks) {
			final ProxySOCKS5 proxySOCKS = new ProxySOCKS5(proxyHost, proxyPort);
			proxySOCKS.setUserPasswd(proxyUser, proxyPass);
			proxy = proxySOCKS;
		} else {
			throw new Exception(TimedSocket$SocketThread.strings[1]);
		}
		String hostName;
		hostName = address == null ? this.hostName :
				address.getHostAddress();

		Socket socket;
		try {
			((Proxy) proxy).connect(null, hostName, port, timeout);
			socket = ((Proxy) proxy).getSocket();
		} catch (final Exception e) {
			socket = null;
		}
		return socket;
	}

	public boolean isConnected() {
		boolean isConnected;

		isConnected = socket == null ? false : true;

		return isConnected;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(final boolean value) {
		running = value;
	}

	public boolean isError() {
		boolean isError;

		isError = error != null;

		return isError;
	}

	public Socket getSocket() {
		return socket;
	}

	public IOException getException() {
		return error;
	}

	private void configureBuffers(final Socket socket) throws SocketException {
		if (sndBufSize > 0) {
			socket.setSendBufferSize(sndBufSize);
		}
		if (rcvBufSize > 0) {
			socket.setReceiveBufferSize(rcvBufSize);
		}
	}

	private void setSleepThread(final TimedSocket$SleepThread sleep) {
		this.sleep = sleep;
	}

	static void attachSleepThread(final TimedSocket$SocketThread sock, final TimedSocket$SleepThread sleep) {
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
			TimedSocket$SocketThread.strings[n] = (new String(c)).intern();
		}
	}
}
