/*
 * Opens a direct-tcpip SSH channel over a TransportClient and exposes it as a pair of streams.
 * open registers the channel messages, starts a daemon thread running run, sends the open request,
 * and waits on a shared lock until a confirmation, a failure or the timeout. The thread hands each
 * received message to accept, which, under the lock, queues incoming data, grows the send window,
 * sets eof or closed, and wakes every waiter. The streams block on the same lock: reads drain the
 * data queue and give window back to the server, and writes spend the remote window in packets no
 * larger than the server allows. A channel close is sent at most once.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A <code>direct-tcpip</code> channel (RFC 4254, 7.2): a TCP connection the
 * SSH server opens to a host and port, used through a pair of streams. A
 * thread reads the connection's messages while the channel is open.
 */
public class DirectTcpipChannel implements Runnable {

    /**
     * The local channel number put in the open request; it is the same for every instance.
     */
    private static final long localChannel = 0;
    /**
     * The window offered to the server is 1,048,576 bytes. Reads give credit back once 524,288
     * bytes have been consumed.
     */
    private static final int windowSize = 0x100000;
    /**
     * The largest data packet the server is told it may send: 32,768 bytes.
     */
    private static final int maxPacketSize = 0x8000;

    private final TransportClient transport;

    /**
     * Guards the data queue, both window counters and the state flags. open and both streams wait
     * on this lock, and every state change notifies it.
     */
    private final Object lock = new Object();
    /**
     * Received data arrays, oldest first. chunkOffset is how far the first array has been read.
     */
    private final LinkedList chunks = new LinkedList();
    private int chunkOffset;
    /**
     * Bytes read since the last window adjust was sent.
     */
    private int consumed;

    private long remoteChannel;
    /**
     * Bytes that may still be sent: writes lower it, and window adjusts from the server raise it.
     */
    private long remoteWindow;
    private long remoteMaxPacket;

    /**
     * opened is set by the confirmation. eof means no more data will be queued, and closed means
     * the channel or the connection has ended. closeSent limits the close message to one.
     */
    private boolean opened;
    private boolean eof;
    /**
     * Volatile because run tests it without holding the lock.
     */
    private volatile boolean closed;
    private boolean closeSent;
    /**
     * Text of an open failure or of the I/O error that stopped run; open uses it as the message of
     * its exception.
     */
    private String failure;

    /**
     * Both streams are created once, and the getters always return these same instances.
     */
    private final InputStream input = new ChannelInputStream();
    private final OutputStream output = new ChannelOutputStream();

    public DirectTcpipChannel(TransportClient transport) {
        Checks.notNull(transport);
        this.transport = transport;
    }

    /**
     * Opens the channel to a host and port, as the SSH server sees them.
     *
     * @param timeout
     *            the longest time to wait for the server's answer, in
     *            milliseconds; 0 waits without end.
     */
    public void open(String host, int port, long timeout) throws IOException {
        // Every channel message type is registered before the reader thread starts and before the
        // open request goes out.
        transport.registerMessage(SshMsgChannelOpenConfirmation.TYPE, SshMsgChannelOpenConfirmation.class);
        transport.registerMessage(SshMsgChannelOpenFailure.TYPE, SshMsgChannelOpenFailure.class);
        transport.registerMessage(SshMsgChannelWindowAdjust.TYPE, SshMsgChannelWindowAdjust.class);
        transport.registerMessage(SshMsgChannelData.TYPE, SshMsgChannelData.class);
        transport.registerMessage(SshMsgChannelEof.TYPE, SshMsgChannelEof.class);
        transport.registerMessage(SshMsgChannelClose.TYPE, SshMsgChannelClose.class);

        // The open request's own data, in wire order: host, port, originator address (the loopback
        // address) and originator port 0.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        SshString.writeValue(host.getBytes(StandardCharsets.UTF_8), data);
        SshUint32.writeLongTo(port, data);
        SshString.writeValue(InetAddress.getLoopbackAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII), data);
        SshUint32.writeLongTo(0, data);

        // The reader thread starts before the request is sent, so the server's answer is taken in
        // by run. As a daemon it does not keep the JVM alive.
        Thread thread = new Thread(this, "direct-tcpip " + host + ":" + port);
        thread.setDaemon(true);
        thread.start();
        transport.sendMessage(new SshMsgChannelOpen("direct-tcpip", localChannel, windowSize, maxPacketSize, data.toByteArray()));

        // The remaining time is recomputed on each pass, because wait can return early.
        // Math.max(1, ...) stops a remainder of 0 ms from becoming wait(0), which would wait
        // without end. A timeout of 0 or less always waits with 0.
        synchronized (lock) {
            long end = System.currentTimeMillis() + timeout;
            while (!opened && !closed && (timeout <= 0 || System.currentTimeMillis() < end)) {
                waitForChange(timeout <= 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
            }
            // open fails here on a refusal, on a transport error or on timeout; failure holds the
            // reason for the first two.
            if (!opened) {
                throw new IOException(failure != null ? failure : "No answer opening channel to " + host + ":" + port);
            }
        }
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * Closes the channel; the transport stays open.
     */
    public void close() {
        // sendClose does nothing unless the channel opened and no close went out yet, and a send
        // error is ignored. The flags are set afterwards so that blocked reads and writes wake up
        // and end.
        try {
            sendClose();
        } catch (IOException e) {
            // the connection is gone
        }
        synchronized (lock) {
            eof = true;
            closed = true;
            lock.notifyAll();
        }
    }

    /**
     * Reads the connection's messages until the channel closes.
     */
    public void run() {
        try {
            // closed is checked only between messages, so after close the loop ends once the next
            // receiveMessage returns. A null message is skipped.
            while (!closed) {
                Message message = transport.receiveMessage();
                if (message != null) {
                    accept(message);
                }
            }
        } catch (IOException e) {
            // The finally block below then marks the channel ended, so a waiting open, read or
            // write returns instead of blocking forever.
            failure = e.toString();
        } finally {
            synchronized (lock) {
                eof = true;
                closed = true;
                lock.notifyAll();
            }
        }
    }

    private void accept(Message message) throws IOException {
        synchronized (lock) {
            // Each branch changes the shared state under the lock. notifyAll follows every
            // message, since open, readers and writers each wait on the same lock for different
            // changes.
            if (message instanceof SshMsgChannelOpenConfirmation) {
                SshMsgChannelOpenConfirmation confirmation = (SshMsgChannelOpenConfirmation) message;
                remoteChannel = confirmation.getSenderChannel();
                remoteWindow = confirmation.getInitialWindowSize();
                remoteMaxPacket = confirmation.getMaximumPacketSize();
                opened = true;
            } else if (message instanceof SshMsgChannelOpenFailure) {
                failure = message.toString();
                closed = true;
            } else if (message instanceof SshMsgChannelWindowAdjust) {
                remoteWindow += ((SshMsgChannelWindowAdjust) message).getBytesToAdd();
            } else if (message instanceof SshMsgChannelData) {
                byte[] data = ((SshMsgChannelData) message).getData();
                // Empty data is not queued, so read never meets a zero-length chunk and never
                // returns 0 for a nonzero request.
                if (data.length > 0) {
                    chunks.add(data);
                }
            } else if (message instanceof SshMsgChannelEof) {
                eof = true;
            } else if (message instanceof SshMsgChannelClose) {
                eof = true;
                closed = true;
            }
            lock.notifyAll();
        }
        // Once the channel is closed by the server or by a refusal, a close is sent back;
        // sendClose skips this when the channel never opened.
        if (closed) {
            sendClose();
        }
    }

    private void sendClose() throws IOException {
        synchronized (lock) {
            // The test and the setting of closeSent happen together under the lock, so close and
            // the reader thread cannot both send a close. The send itself happens after the lock
            // is released.
            if (!opened || closeSent) {
                return;
            }
            closeSent = true;
        }
        transport.sendMessage(new SshMsgChannelClose(remoteChannel));
    }

    // Called holding the lock.
    private void waitForChange(long timeout) throws InterruptedIOException {
        // A timeout of 0 waits until notified. An interrupt is turned into an
        // InterruptedIOException so callers deal only with IOException.
        try {
            lock.wait(timeout);
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        }
    }

    private class ChannelInputStream extends InputStream {

        public int read() throws IOException {
            byte[] b = new byte[1];
            // The byte is masked to 0..255, so -1 only ever means end of stream.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            // A zero-length read returns at once without waiting, as InputStream requires.
            if (len == 0) {
                return 0;
            }
            int n;
            int toAdd = 0;
            synchronized (lock) {
                // Data that is already queued is still handed out after eof; -1 comes only once
                // the queue is empty.
                while (chunks.isEmpty() && !eof) {
                    waitForChange(0);
                }
                if (chunks.isEmpty()) {
                    return -1;
                }
                byte[] chunk = (byte[]) chunks.getFirst();
                // One call returns at most the rest of the first chunk. With queued chunks of 10
                // and 20 bytes and len 25, it returns 10.
                n = Math.min(len, chunk.length - chunkOffset);
                System.arraycopy(chunk, chunkOffset, b, off, n);
                chunkOffset += n;
                if (chunkOffset == chunk.length) {
                    chunks.removeFirst();
                    chunkOffset = 0;
                }
                // gives the server room again once half the window is read
                consumed += n;
                // For example, after reads of 300,000 and then 250,000 bytes, consumed reaches
                // 550,000, which is at least 524,288. An adjust of 550,000 is then sent and the
                // count restarts at 0. The message goes out after the lock is released.
                if (consumed >= windowSize / 2 && !closed) {
                    toAdd = consumed;
                    consumed = 0;
                }
            }
            if (toAdd > 0) {
                transport.sendMessage(new SshMsgChannelWindowAdjust(remoteChannel, toAdd));
            }
            return n;
        }
    }

    private class ChannelOutputStream extends OutputStream {

        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                int n;
                synchronized (lock) {
                    // Waits until the server grants window or the channel ends; a closed channel
                    // fails the write.
                    while (remoteWindow == 0 && !closed) {
                        waitForChange(0);
                    }
                    if (closed) {
                        throw new IOException("Channel closed");
                    }
                    // Each packet is bounded by what is left of len, the remote window and the
                    // remote maximum packet. With len 100,000, a large window and a maximum of
                    // 32,768, the packets are 32,768, 32,768, 32,768 and 1,696. The window is
                    // taken under the lock before sending, so concurrent writers cannot spend the
                    // same bytes.
                    n = (int) Math.min(len, Math.min(remoteWindow, remoteMaxPacket));
                    remoteWindow -= n;
                }
                // copyOfRange gives each message its own array, so the caller's buffer can be
                // reused after write returns.
                transport.sendMessage(new SshMsgChannelData(remoteChannel, Arrays.copyOfRange(b, off, off + n)));
                off += n;
                len -= n;
            }
        }
    }

}
