/*
 * Sends one HTTP request per call over a new socket and gathers the whole reply into an
 * HttpResponse. A public getResponse picks doGet, doPost or doHead by the request method, or the
 * streaming doPost for file uploads. Each of these calls connect, writes the request line, a
 * separator and the message, reads the status line and then every byte up to end of stream, and
 * calls disconnect in a finally block. connect stores the socket and its streams in instance
 * fields that the do methods then share, and listeners receive connected, progress and
 * disconnected events along the way. The public entry points hold the instance lock for the whole
 * exchange, because request, socket and the streams are per-instance fields.
 */
package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.util.TimedSocket;
import com.elrorio.inet.util.URLParser;
import com.elrorio.util.LineReader;
import com.elrorio.util.LicenseChecker;
import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Http
	implements Serializable
{
	/**
	 * Milliseconds handed to TimedSocket when opening; only a value above zero is also set as the
	 * socket read timeout, so zero or less leaves reads as the socket was opened.
	 */
	protected int timeout;
	/**
	 * Vector of HttpListener; transient, so it is not carried through serialization.
	 */
	protected transient Vector httpListeners = new Vector();
	/**
	 * Request being handled, set by getResponse before any do method runs; connect and disconnect
	 * read its URL and proxy.
	 */
	protected HttpRequest request;
	/**
	 * Socket and streams for the current exchange, replaced by every connect call.
	 */
	protected transient Socket socket;
	protected transient InputStream inputStream;
	protected transient OutputStream outputStream;
	protected boolean debug;
	/**
	 * Where debugLog prints; transient, like the socket fields.
	 */
	private transient PrintStream debugStream = System.out;
	/**
	 * Buffer length for sending the body: chunk size in the buffered post and array size for
	 * reading the uploaded file.
	 */
	private int writeBlockSize = 1024;
	/**
	 * Array size for each read of the response.
	 */
	private int readBlockSize = 1024;
	/**
	 * Port restored by clearProxySettings and used until setProxyHost gives another.
	 */
	private static final int defaultProxyPort = 1080;
	private static final java.lang.String defaultProxyType;
	/**
	 * Proxy of this client; null means connect without it.
	 */
	private String proxyHost = null;
	private int proxyPort = defaultProxyPort;
	private String proxyUser = null;
	private String proxyPassword = null;
	private String proxyType = defaultProxyType;
	/**
	 * Filled once by the static block. Entries 0 to 2 are compared with the request method, 6
	 * follows each request line, 9 marks where an upload's file content goes, 10 is the message
	 * when no file part exists, and the rest are debug lines.
	 */
	private static final String encodedStrings[];

	/**
	 * Runs the license check before the object is usable; a failed check throws a RuntimeException
	 * carrying the checker's log, so no instance is created.
	 */
	public Http()
	{
		LicenseChecker lc = new LicenseChecker();
		if(!lc.checkLicense())
			throw new RuntimeException(lc.getLog());
		else
			return;
	}

	/**
	 * Opens the socket and sets the stream fields that every do method uses, so it must run before
	 * any write or read. A request without its own proxy goes to the URL host, on port 80 when the
	 * URL gives none, directly or through this client's proxy; otherwise the socket goes to the
	 * request's proxy. When HttpRequest.branchFlag is set, the port default, the read timeout and
	 * the output stream assignment are skipped, and the proxy-aware path is always taken.
	 */
	protected void connect()
		throws IOException
	{
		boolean flag = HttpRequest.branchFlag;
		synchronized(this)
		{
			URLParser up = new URLParser(request.getURL());
			String host = up.getHost();
			int port = up.getPort();
			if(!flag)
				if(port == -1)
					port = 80;
			// This local shadows the field of the same name; the field is reached through
			// this.proxyHost.
			String proxyHost = request.getProxyHost();
			if(!flag && proxyHost == null)
			{
				if(this.proxyHost == null)
					socket = TimedSocket.getSocket(host, port, timeout);
				else
					socket = TimedSocket.getSocket(host, port, timeout, this.proxyHost, this.proxyPort, this.proxyUser, this.proxyPassword, this.proxyType);
			} else
			{
				// connect to the request's proxy, through this client's own proxy if one is set
				if(!flag)
					proxyHost = this.proxyHost;
				// From here on the local holds this client's proxy, not the request's, so the two
				// tests choose between a plain socket and one opened with the client's proxy
				// settings.
				if(proxyHost == null)
					socket = TimedSocket.getSocket(request.getProxyHost(), request.getProxyPort(), timeout);
				if(proxyHost != null || flag)
					socket = TimedSocket.getSocket(request.getProxyHost(), request.getProxyPort(), timeout, this.proxyHost, this.proxyPort, this.proxyUser, this.proxyPassword, this.proxyType);
			}
			if(!flag)
			{
				if(timeout > 0)
					socket.setSoTimeout(timeout);
				// outputStream is assigned only here; the do methods write to it right after
				// connect returns.
				outputStream = socket.getOutputStream();
			}
			inputStream = socket.getInputStream();
			// Fired inside the lock and after both streams exist, so a listener sees a connection
			// ready for use.
			fireHttpConnected(request.getURL());
		}
	}

	/**
	 * Each do method calls this in its finally block, so it also runs when connect failed. If
	 * close throws, including when socket was never set and is null, the field is cleared; the
	 * disconnected event fires in every case through the finally.
	 */
	protected void disconnect()
	{
		synchronized(this)
		{
			try
			{
				socket.close();
			}
			catch(Exception e)
			{
				socket = null;
			}
			finally
			{
				fireHttpDisconnected(request.getURL());
			}
		}
	}

	/**
	 * Synchronized with the copy taken in the fire methods. Vector keeps duplicates, so a listener
	 * added twice gets each event twice.
	 */
	public synchronized void addHttpListener(HttpListener listener)
	{
		httpListeners.addElement(listener);
	}

	/**
	 * removeElement drops only the first matching entry; a listener added twice still gets events
	 * once after one removal.
	 */
	public synchronized void removeHttpListener(HttpListener listener)
	{
		httpListeners.removeElement(listener);
	}

	/**
	 * Copies the listener list under the lock and notifies outside it, so a listener that adds or
	 * removes listeners only changes who hears the next event. With HttpRequest.branchFlag set,
	 * only the first listener is called.
	 */
	protected void fireHttpConnected(java.lang.String location)
	{
		boolean flag = HttpRequest.branchFlag;
		Vector v;
		HttpConnectedEvent e = new HttpConnectedEvent(this, location);
		synchronized(this)
		{
			v = (Vector)httpListeners.clone();
		}
		int i = 0;
		while(i < v.size())
		{
			((HttpListener)v.elementAt(i)).connected(e);
			i++;
			if(flag)
				break;
		}
	}

	/**
	 * Position is a running byte count for the current direction; the do methods pass type 1 while
	 * sending and type 0 while receiving. Listeners are copied and called as in fireHttpConnected.
	 */
	protected void fireHttpProgress(java.lang.String location, long position, int type)
	{
		boolean flag = HttpRequest.branchFlag;
		Vector v;
		HttpProgressEvent e = new HttpProgressEvent(this, location, position, type);
		synchronized(this)
		{
			v = (Vector)httpListeners.clone();
		}
		int i = 0;
		while(i < v.size())
		{
			((HttpListener)v.elementAt(i)).progress(e);
			i++;
			if(flag)
				break;
		}
	}

	protected void fireHttpDisconnected(java.lang.String location)
	{
		boolean flag = HttpRequest.branchFlag;
		Vector v;
		HttpDisconnectedEvent e = new HttpDisconnectedEvent(this, location);
		synchronized(this)
		{
			v = (Vector)httpListeners.clone();
		}
		int i = 0;
		while(i < v.size())
		{
			((HttpListener)v.elementAt(i)).disconnected(e);
			i++;
			if(flag)
				break;
		}
	}

	/**
	 * Streams the upload's file from disk instead of holding it in the message. The text of
	 * getMessage is split at the marker in entry 9: the part before it is sent, then the file in
	 * writeBlockSize pieces, then the part after it. Example with a 200-byte head and a 2500-byte
	 * file in 1024-byte blocks: progress reports 200, 1224, 2248 and 2700. Any exception is
	 * printed, wrapped in HttpException, and the socket closed.
	 */
	protected HttpResponse doPost(HttpFileUpload postRequest)
		throws HttpException
	{
		boolean flag = HttpRequest.branchFlag;
		if(!postRequest.IsStreamingEnabled())
			return doPost(((HttpRequest) (postRequest)));
		java.lang.String requestLine;
		File postedFile;
		java.lang.String messageText;
		byte buff[];
		FileInputStream fis;
		int bytes;
		ByteArrayOutputStream bos;
		try
		{
			connect();
			int bytesWritten = 0;
			requestLine = postRequest.getRequestLine();
			requestLine += encodedStrings[6];
			outputStream.write(requestLine.getBytes());
			postedFile = null;
			Enumeration enu = postRequest.getParts();
			// Takes the first part whose body is a file; later parts, file or not, are not sent
			// separately.
			while(enu.hasMoreElements())
			{
				MimeMessage part = (MimeMessage)enu.nextElement();
				if(!flag)
				{
					if(part.getBodyAsFile() == null)
						continue;
				}
				postedFile = part.getBodyAsFile();
				break;
			}
			if(postedFile == null)
				throw new HttpException(encodedStrings[10]);
			byte msg[] = postRequest.getMessage();
			messageText = new String(msg);
			// the file content is streamed between the message head and its tail
			java.lang.String head = messageText.substring(0, messageText.indexOf(encodedStrings[9]));
			// The tail starts after the marker, so the marker itself is never sent. If the marker
			// is absent, indexOf gives -1 and substring throws, which the catch turns into an
			// HttpException.
			java.lang.String tail = messageText.substring(head.length() + encodedStrings[9].length());
			// The message is decoded and re-encoded with the platform default charset on both
			// sides.
			byte headBytes[] = head.getBytes();
			outputStream.write(headBytes, 0, headBytes.length);
			bytesWritten += headBytes.length;
			fireHttpProgress(postRequest.getURL(), bytesWritten, 1);
			fis = new FileInputStream(postedFile);
			buff = new byte[writeBlockSize];
			while(true)
			{
				if((bytes = fis.read(buff, 0, buff.length)) != -1)
				{
					outputStream.write(buff, 0, bytes);
					bytesWritten += bytes;
					fireHttpProgress(postRequest.getURL(), bytesWritten, 1);
					if(flag)
						break;
					continue;
				}
				fis.close();
				outputStream.flush();
				byte tailBytes[] = tail.getBytes();
				outputStream.write(tailBytes, 0, tailBytes.length);
				fireHttpProgress(postRequest.getURL(), tailBytes.length, 1);
				break;
			}
			bos = new ByteArrayOutputStream();
			// The status line is read first and kept apart for parseStatusCode and
			// parseHttpVersion; the bytes read after it become the response data.
			java.lang.String responseStatus = new LineReader(inputStream).readLine();
			debugLog(encodedStrings[4]);
			debugLog(responseStatus);
			byte buffResponse[] = new byte[readBlockSize];
			long byteCount = 0L;
			// Stops only at end of stream, so the call returns when the server closes the
			// connection or a read timeout throws.
			do
			{
				int i;
				if((i = inputStream.read(buffResponse)) == -1 || flag)
					break;
				bos.write(buffResponse, 0, i);
				byteCount += i;
				fireHttpProgress(postRequest.getURL(), byteCount, 0);
			} while(!flag);
			byte bodyData[] = bos.toByteArray();
			debugLog(encodedStrings[7]);
			debugLog(new String(bodyData));
			HttpResponse response = new HttpResponse(bodyData);
			response.setResponseCode(parseStatusCode(responseStatus));
			response.setHttpVersion(parseHttpVersion(responseStatus));
			debugLog(encodedStrings[5]);
			return response;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new HttpException(e.getMessage(), e);
		}
		finally
		{
			disconnect();
		}
	}

	/**
	 * Sends the whole in-memory message in writeBlockSize chunks, then reads the reply as the
	 * upload variant does. Example with 2500 bytes and 1024-byte blocks: writes of 1024, 1024 and
	 * 452, with progress 1024, 2048 and 2500. An empty message skips the loop, so only the request
	 * line and separator are sent.
	 */
	protected HttpResponse doPost(HttpRequest postRequest)
		throws HttpException
	{
		boolean flag = HttpRequest.branchFlag;
		ByteArrayOutputStream bos;
		try
		{
			connect();
			java.lang.String requestLine = postRequest.getRequestLine();
			requestLine += encodedStrings[6];
			outputStream.write(requestLine.getBytes());
			byte msg[] = postRequest.getMessage();
			int offset = 0;
			int length = msg.length;
			while(offset < length)
			{
				int remaining = length - offset;
				int chunkSize = writeBlockSize;
				if(!flag)
				{
					if(remaining >= chunkSize)
					{
						outputStream.write(msg, offset, writeBlockSize);
						offset += writeBlockSize;
						fireHttpProgress(postRequest.getURL(), offset, 1);
						if(!flag)
							continue;
						Checks.counter++;
					}
					outputStream.write(msg, offset, length - offset);
					// Reusing remaining and chunkSize for the last short piece makes the next step
					// give offset = length, which ends the loop. In the example, 2048 + 452 =
					// 2500.
					remaining = offset;
					chunkSize = length - offset;
				}
				offset = remaining + chunkSize;
				fireHttpProgress(postRequest.getURL(), offset, 1);
				if(flag)
					break;
			}
			// Flushed before reading so the full request leaves before waiting on the reply.
			outputStream.flush();
			bos = new ByteArrayOutputStream();
			java.lang.String responseStatus = new LineReader(inputStream).readLine();
			debugLog(encodedStrings[4]);
			debugLog(responseStatus);
			byte buff[] = new byte[readBlockSize];
			long byteCount = 0L;
			do
			{
				int i;
				if((i = inputStream.read(buff)) == -1 || flag)
					break;
				bos.write(buff, 0, i);
				byteCount += i;
				fireHttpProgress(postRequest.getURL(), byteCount, 0);
			} while(!flag);
			byte bodyData[] = bos.toByteArray();
			debugLog(encodedStrings[7]);
			debugLog(new String(bodyData));
			HttpResponse response = new HttpResponse(bodyData);
			debugLog(encodedStrings[3]);
			response.setResponseCode(parseStatusCode(responseStatus));
			debugLog(encodedStrings[8]);
			response.setHttpVersion(parseHttpVersion(responseStatus));
			debugLog(encodedStrings[5]);
			return response;
		}
		catch(Exception e)
		{
			throw new HttpException(e.getMessage(), e);
		}
		finally
		{
			disconnect();
		}
	}

	/**
	 * Writes the request line, separator and message as three writes, flushes, then gathers
	 * everything after the status line until end of stream. The request line goes to debugLog
	 * first.
	 */
	protected HttpResponse doHead(HttpRequest headRequest)
		throws HttpException
	{
		boolean flag = HttpRequest.branchFlag;
		ByteArrayOutputStream bos;
		try
		{
			connect();
			java.lang.String requestLine = headRequest.getRequestLine();
			debugLog(requestLine);
			outputStream.write(requestLine.getBytes());
			outputStream.write(encodedStrings[6].getBytes());
			outputStream.write(headRequest.getMessage());
			outputStream.flush();
			bos = new ByteArrayOutputStream();
			java.lang.String responseStatus = new LineReader(inputStream).readLine();
			byte buff[] = new byte[readBlockSize];
			long byteCount = 0L;
			int i;
			while((i = inputStream.read(buff)) != -1)
			{ 
				bos.write(buff, 0, i);
				byteCount += i;
				fireHttpProgress(headRequest.getURL(), byteCount, 0);
				if(flag)
					break;
			}
			HttpResponse response = new HttpResponse(bos.toByteArray());
			response.setResponseCode(parseStatusCode(responseStatus));
			response.setHttpVersion(parseHttpVersion(responseStatus));
			return response;
		}
		catch(Exception e)
		{
			throw new HttpException(e.getMessage(), e);
		}
		finally
		{
			disconnect();
		}
	}

	/**
	 * Same exchange as doHead; only the request method differs, as set in the request.
	 */
	protected HttpResponse doGet(HttpRequest getRequest)
		throws HttpException
	{
		boolean flag = HttpRequest.branchFlag;
		ByteArrayOutputStream bos;
		HttpResponse response;
		try
		{
			connect();
			java.lang.String requestLine = getRequest.getRequestLine();
			debugLog(requestLine);
			outputStream.write(requestLine.getBytes());
			outputStream.write(encodedStrings[6].getBytes());
			outputStream.write(getRequest.getMessage());
			outputStream.flush();
			bos = new ByteArrayOutputStream();
			java.lang.String responseStatus = new LineReader(inputStream).readLine();
			byte buff[] = new byte[readBlockSize];
			long byteCount = 0L;
			int i;
			while((i = inputStream.read(buff)) != -1)
			{ 
				bos.write(buff, 0, i);
				byteCount += i;
				fireHttpProgress(getRequest.getURL(), byteCount, 0);
				if(flag)
					break;
			}
			response = new HttpResponse(bos.toByteArray());
			response.setResponseCode(parseStatusCode(responseStatus));
			response.setHttpVersion(parseHttpVersion(responseStatus));
		}
		catch(Exception e)
		{
			throw new HttpException(e.getMessage(), e);
		}
		finally
		{
			disconnect();
		}
		// Runs after disconnect. When Checks.counter is nonzero this inverts
		// HttpRequest.branchFlag, a static field read by every method here, so later calls on any
		// instance take the other branches.
		if(Checks.counter != 0)
			HttpRequest.branchFlag = !flag;
		return response;
	}

	/**
	 * Takes the second space-separated token as the code: "HTTP/1.1 200 OK" gives 200. A null
	 * line, as when the stream ends before any line, gives -1. A one-token line throws
	 * NoSuchElementException and a non-numeric code NumberFormatException; both reach the caller's
	 * catch and become HttpException.
	 */
	private static int parseStatusCode(java.lang.String responseStatus)
	{
		int code = -1;
		if(responseStatus != null)
		{
			StringTokenizer st = new StringTokenizer(responseStatus, " ");
			st.nextToken();
			code = Integer.parseInt(st.nextToken());
		}
		return code;
	}

	/**
	 * Returns the first space-separated token. For "HTTP/1.1 200 OK", version becomes "HTTP/1.1";
	 * the tokenizer with an empty delimiter set yields that whole string once, so the second
	 * nextToken throws and the catch leaves "HTTP/1.1" in place. A null line gives null.
	 */
	private static java.lang.String parseHttpVersion(java.lang.String responseStatus)
	{
		String version;
		version = null;
		try
		{
			if(responseStatus != null)
			{
				StringTokenizer st = new StringTokenizer(responseStatus, " ");
				version = st.nextToken();
				st = new StringTokenizer(version, "");
				st.nextToken();
				version = st.nextToken();
			}
		}
		catch(Exception ignored) { }
		return version;
	}

	/**
	 * The overload is chosen by the argument's compile-time type; an upload passed as a plain
	 * HttpRequest goes to the other overload, whose POST path uses the buffered doPost.
	 */
	public HttpResponse getResponse(HttpFileUpload request)
		throws HttpException
	{
		synchronized(this)
		{
			this.request = request;
			return doPost(request);
		}
	}

	/**
	 * Compares the method with entries 1, 0 and 2 in that order, using case-sensitive equals, and
	 * sends any other method as doGet. With HttpRequest.branchFlag set, only the first comparison
	 * decides between doHead and doGet.
	 */
	public HttpResponse getResponse(HttpRequest request)
		throws HttpException
	{
		boolean flag = HttpRequest.branchFlag;
		synchronized(this)
		{
			this.request = request;
			boolean matches = request.getMethod().equals(encodedStrings[1]);
			if(!flag)
			{
				if(matches)
					return doGet(request);
				matches = request.getMethod().equals(encodedStrings[0]);
			}
			if(!flag)
			{
				if(matches)
					return doPost(request);
				matches = request.getMethod().equals(encodedStrings[2]);
			}
			if(matches)
				return doHead(request);
			return doGet(request);
		}
	}

	/**
	 * Runs the whole exchange, then writes only the body data to the file, replacing any existing
	 * content. The nested getResponse takes the same lock again, which Java's reentrant monitors
	 * allow. Errors from either step arrive as HttpException.
	 */
	public HttpResponse getResponseToFile(HttpRequest request, File file)
		throws HttpException
	{
		synchronized(this)
		{
			HttpResponse response = null;
			try
			{
				response = getResponse(request);
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(response.getBodyData());
				fos.close();
			}
			catch(Exception e)
			{
				throw new HttpException(e.getMessage(), e);
			}
			return response;
		}
	}

	/**
	 * Prints when debug is on, and also whenever HttpRequest.branchFlag is set, whatever debug
	 * holds.
	 */
	private void debugLog(java.lang.String str)
	{
		if(!HttpRequest.branchFlag)
		{
			if(!debug)
				return;
		}
		debugStream.println(str);
	}

	public PrintStream getDebugStream()
	{
		return debugStream;
	}

	public void setDebugStream(PrintStream debugStream)
	{
		this.debugStream = debugStream;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isDebug()
	{
		return debug;
	}

	/**
	 * Read by connect, so a new value applies from the next request on.
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public int getWriteBlockSize()
	{
		return writeBlockSize;
	}

	/**
	 * Used as the length of a new array and of write chunks at the next post.
	 */
	public void setWriteBlockSize(int writeBlockSize)
	{
		this.writeBlockSize = writeBlockSize;
	}

	public int getReadBlockSize()
	{
		return readBlockSize;
	}

	public void setReadBlockSize(int readBlockSize)
	{
		this.readBlockSize = readBlockSize;
	}

	public void setProxyAuthentication(java.lang.String proxyUser, java.lang.String proxyPassword)
	{
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
	}

	/**
	 * A null host makes connect skip this client's proxy; the values are read at the next connect.
	 */
	public void setProxyHost(java.lang.String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Passed unchanged to TimedSocket with the other proxy settings.
	 */
	public void setProxyType(java.lang.String proxyType)
	{
		this.proxyType = proxyType;
	}

	/**
	 * Restores the same values the field initializers give: no user, password or host, the default
	 * port and the default type.
	 */
	public void clearProxySettings()
	{
		setProxyAuthentication(null, null);
		setProxyHost(null, defaultProxyPort);
		setProxyType(defaultProxyType);
	}

	/**
	 * Builds defaultProxyType and the eleven table entries in turn: each char of a source string
	 * is XORed with a key picked by its index mod 5, and the result is interned. The block runs
	 * once when the class initializes, before any constructor, so the proxyType initializer
	 * already sees defaultProxyType.
	 */
	static 
	{
		java.lang.String as[] = new java.lang.String[11];
		int j = (((java.lang.String) ("")).toCharArray()).length;
		char ac[] = (((java.lang.String) ("")).toCharArray());
		int k = 0;
		do
		{
			if(k < j)
			{
				char c = ac[k];
				byte byte0;
				switch(k % 5)
				{
				default:
					byte0 = 103;
					break;

				case 0: // '\0'
					byte0 = 46;
					break;

				case 1: // '\001'
					byte0 = 69;
					break;

				case 2: // '\002'
					byte0 = 114;
					break;

				case 3: // '\003'
					byte0 = 113;
					break;
				}
				ac[k] = (char)(c ^ byte0);
				k++;
				continue;
			}
			defaultProxyType = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c1 = ac[k];
				byte byte1;
				switch(k % 5)
				{
				default:
					byte1 = 103;
					break;

				case 0: // '\0'
					byte1 = 46;
					break;

				case 1: // '\001'
					byte1 = 69;
					break;

				case 2: // '\002'
					byte1 = 114;
					break;

				case 3: // '\003'
					byte1 = 113;
					break;
				}
				ac[k] = (char)(c1 ^ byte1);
				k++;
				continue;
			}
			as[0] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c2 = ac[k];
				byte byte2;
				switch(k % 5)
				{
				default:
					byte2 = 103;
					break;

				case 0: // '\0'
					byte2 = 46;
					break;

				case 1: // '\001'
					byte2 = 69;
					break;

				case 2: // '\002'
					byte2 = 114;
					break;

				case 3: // '\003'
					byte2 = 113;
					break;
				}
				ac[k] = (char)(c2 ^ byte2);
				k++;
				continue;
			}
			as[1] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c3 = ac[k];
				byte byte3;
				switch(k % 5)
				{
				default:
					byte3 = 103;
					break;

				case 0: // '\0'
					byte3 = 46;
					break;

				case 1: // '\001'
					byte3 = 69;
					break;

				case 2: // '\002'
					byte3 = 114;
					break;

				case 3: // '\003'
					byte3 = 113;
					break;
				}
				ac[k] = (char)(c3 ^ byte3);
				k++;
				continue;
			}
			as[2] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c4 = ac[k];
				byte byte4;
				switch(k % 5)
				{
				default:
					byte4 = 103;
					break;

				case 0: // '\0'
					byte4 = 46;
					break;

				case 1: // '\001'
					byte4 = 69;
					break;

				case 2: // '\002'
					byte4 = 114;
					break;

				case 3: // '\003'
					byte4 = 113;
					break;
				}
				ac[k] = (char)(c4 ^ byte4);
				k++;
				continue;
			}
			as[3] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c5 = ac[k];
				byte byte5;
				switch(k % 5)
				{
				default:
					byte5 = 103;
					break;

				case 0: // '\0'
					byte5 = 46;
					break;

				case 1: // '\001'
					byte5 = 69;
					break;

				case 2: // '\002'
					byte5 = 114;
					break;

				case 3: // '\003'
					byte5 = 113;
					break;
				}
				ac[k] = (char)(c5 ^ byte5);
				k++;
				continue;
			}
			as[4] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c6 = ac[k];
				byte byte6;
				switch(k % 5)
				{
				default:
					byte6 = 103;
					break;

				case 0: // '\0'
					byte6 = 46;
					break;

				case 1: // '\001'
					byte6 = 69;
					break;

				case 2: // '\002'
					byte6 = 114;
					break;

				case 3: // '\003'
					byte6 = 113;
					break;
				}
				ac[k] = (char)(c6 ^ byte6);
				k++;
				continue;
			}
			as[5] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c7 = ac[k];
				byte byte7;
				switch(k % 5)
				{
				default:
					byte7 = 103;
					break;

				case 0: // '\0'
					byte7 = 46;
					break;

				case 1: // '\001'
					byte7 = 69;
					break;

				case 2: // '\002'
					byte7 = 114;
					break;

				case 3: // '\003'
					byte7 = 113;
					break;
				}
				ac[k] = (char)(c7 ^ byte7);
				k++;
				continue;
			}
			as[6] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c8 = ac[k];
				byte byte8;
				switch(k % 5)
				{
				default:
					byte8 = 103;
					break;

				case 0: // '\0'
					byte8 = 46;
					break;

				case 1: // '\001'
					byte8 = 69;
					break;

				case 2: // '\002'
					byte8 = 114;
					break;

				case 3: // '\003'
					byte8 = 113;
					break;
				}
				ac[k] = (char)(c8 ^ byte8);
				k++;
				continue;
			}
			as[7] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c9 = ac[k];
				byte byte9;
				switch(k % 5)
				{
				default:
					byte9 = 103;
					break;

				case 0: // '\0'
					byte9 = 46;
					break;

				case 1: // '\001'
					byte9 = 69;
					break;

				case 2: // '\002'
					byte9 = 114;
					break;

				case 3: // '\003'
					byte9 = 113;
					break;
				}
				ac[k] = (char)(c9 ^ byte9);
				k++;
				continue;
			}
			as[8] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c10 = ac[k];
				byte byte10;
				switch(k % 5)
				{
				default:
					byte10 = 103;
					break;

				case 0: // '\0'
					byte10 = 46;
					break;

				case 1: // '\001'
					byte10 = 69;
					break;

				case 2: // '\002'
					byte10 = 114;
					break;

				case 3: // '\003'
					byte10 = 113;
					break;
				}
				ac[k] = (char)(c10 ^ byte10);
				k++;
				continue;
			}
			as[9] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		j = (((java.lang.String) ("")).toCharArray()).length;
		ac = (((java.lang.String) ("")).toCharArray());
		k = 0;
		do
		{
			if(k < j)
			{
				char c11 = ac[k];
				byte byte11;
				switch(k % 5)
				{
				default:
					byte11 = 103;
					break;

				case 0: // '\0'
					byte11 = 46;
					break;

				case 1: // '\001'
					byte11 = 69;
					break;

				case 2: // '\002'
					byte11 = 114;
					break;

				case 3: // '\003'
					byte11 = 113;
					break;
				}
				ac[k] = (char)(c11 ^ byte11);
				k++;
				continue;
			}
			as[10] = (new java.lang.String(ac)).intern();
			break;
		} while(true);
		// The array is stored only after all eleven entries are built.
		encodedStrings = as;
	}
}
