package com.elrorio.inet.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

public class TimedSocket {
	private static final String[] strings = new String[14];
	public static int state;

	public static Socket getSocket(final String host, final int port, final long timeout) throws IOException {
		return getSocket(InetAddress.getByName(host), port, timeout);
	}

	public static Socket getSocket(final InetAddress host, final int port, final long timeout) throws IOException {
		final String property = System.getProperty(TimedSocket.strings[0]);
		Socket socket;
		if (isProxyProperty(property)) {
			socket =
					awaitConnection(timeout, new TimedSocket$SocketThread(host, port, timeout));
		} else {
			socket = createSocket(host, port, timeout, 0, 0, null, 0);
		}
		return socket;
	}

	public static Socket getSocket(final String host, final int port, final long timeout, final int sndBufSize, final int rcvBufSize) throws IOException {
		return getSocket(InetAddress.getByName(host), port, timeout, sndBufSize, rcvBufSize);
	}

	public static Socket getSocket(final InetAddress host, final int port, final long timeout, final int sndBufSize, final int rcvBufSize) throws IOException {
		final String property = System.getProperty(TimedSocket.strings[0]);
		Socket socket;
		if (isProxyProperty(property)) {
			socket =
					awaitConnection(timeout,
							new TimedSocket$SocketThread(host, port, timeout, sndBufSize, rcvBufSize));
		} else {
			socket = createSocket(host, port, timeout, sndBufSize, rcvBufSize, null, 0);
		}
		return socket;
	}

	public static Socket getSocket(final InetAddress host, final int port, final InetAddress localAddress, final int localPort, final long timeout) throws IOException {
		final String property = System.getProperty(TimedSocket.strings[0]);
		Socket socket;
		if (isProxyProperty(property)) {
			socket =
					awaitConnection(timeout, new TimedSocket$SocketThread(host, port,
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
					awaitConnection(timeout, new TimedSocket$SocketThread(host, port,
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
			TimedSocket$SocketThread thread;
			try {
				final InetAddress hostAddress = InetAddress.getByName(host);
				thread =
						new TimedSocket$SocketThread(hostAddress, port, timeout,
								proxyHost, proxyPort, proxyUser, proxyPasswd, proxyType);
			} catch (final Exception ee) {
				thread =
						new TimedSocket$SocketThread(host, port, timeout, proxyHost, proxyPort, proxyUser,
								proxyPasswd, proxyType);
			}
			socket = awaitConnection(timeout, thread);
		} else {
			final InetAddress hostAddress = InetAddress.getByName(host);
			final TimedSocket$SocketThread thread =
					new TimedSocket$SocketThread(hostAddress, port, timeout, proxyHost,
							proxyPort, proxyUser, proxyPasswd, proxyType);
			try {
				socket = thread.getSocketUsingProxy();
				if (socket == null) {
					throw new Exception(TimedSocket.strings[3]);
				}
			} catch (final Exception ee) {
				throw new IOException(ee.getMessage());
			}
		}
		return socket;
	}

	private static Socket awaitConnection(final long timeout, final TimedSocket$SocketThread thread) throws IOException {
		final TimedSocket$SleepThread sleep = new TimedSocket$SleepThread(false, timeout);
		TimedSocket$SocketThread.attachSleepThread(thread, sleep);
		thread.start();
		sleep.start();
		while (true) {
			if (sleep.getStop()) {
				if (thread.isConnected()) {
					return thread.getSocket();
				}
				if (thread.isError()) {
					final IOException ie = thread.getException();
					thread.setRunning(false);
					throw ie;
				}
				thread.setRunning(false);
				throw new InterruptedIOException(TimedSocket.strings[1]
						+ timeout + TimedSocket.strings[2]);
			}
		}
	}

	private static Socket createSocket(final InetAddress host, final int port, final long timeout, final int sndBufSize, final int rcvBufSize, final InetAddress localHost, final int localPort) throws IOException {
		try {
			final Class socketClazz =
					Class.forName(TimedSocket.strings[10]);
			final Socket sock = (Socket) socketClazz.newInstance();
			final Class inetSockClazz =
					Class.forName(TimedSocket.strings[12]);
			final Class agrList[] =
					{ inetSockClazz, Integer.TYPE };
			final Class socketAddrClazz =
					Class.forName(TimedSocket.strings[11]);
			final Class consAddrClazz[] =
					{ socketAddrClazz, Integer.TYPE };
			final Class some = Class.forName(TimedSocket.strings[8]);
			final Constructor constructor =
					some.getConstructor(consAddrClazz);
			final Object args[] = new Object[2];

			if (localHost != null) {
				args[0] = localHost;
				args[1] = new Integer(localPort);
				final Object localSocketAddress = constructor.newInstance(args);
				final Object localList[] = { localSocketAddress };
				final Class argClazzListttt[] = { inetSockClazz };
				final Method meme =
						socketClazz.getMethod(TimedSocket.strings[13],
								argClazzListttt);
				meme.invoke(sock, localList);
			}
			args[0] = host;
			args[1] = new Integer(port);
			final Object inetSocketAddress = constructor.newInstance(args);
			final Object objList[] = { inetSocketAddress, new Integer((int) timeout) };
			final Method meme = socketClazz.getMethod(TimedSocket.strings[9], agrList);
			meme.invoke(sock, objList);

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
}
