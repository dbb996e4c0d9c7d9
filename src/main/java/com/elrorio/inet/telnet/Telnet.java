/*
 * Opens a Telnet connection, directly or through a proxy, and runs a reader thread that turns the
 * bytes from the host into text for the registered listeners. connect builds the socket through
 * IpClient, wraps its streams, marks the connection open, starts a TelnetReader and only then
 * fires the connected event. A reader that ends for any reason calls disconnect, and the connected
 * flag makes the close and the disconnected event happen once per connection. commandRead parses a
 * command that follows IAC, reading the option code and any subnegotiation bytes from the
 * underlying stream, and either dispatches it to the listeners or refuses it. The listener list is
 * guarded by the instance lock and copied before each dispatch, so callbacks run without holding
 * the lock.
 */
package com.elrorio.inet.telnet;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Vector;

/**
 * A Telnet client connection (RFC 854). A reader thread turns the data from
 * the host into <CODE>TelnetDataReceivedEvent</CODE>s and its option requests
 * into option events for the listeners, which answer them. With no listener,
 * every option the host asks for or offers is refused.
 */
public class Telnet {

    /**
     * Used when only a host name is given.
     */
    private static final int DEFAULT_PORT = 23;
    /**
     * Kept until setProxyHost changes it; clearProxySettings puts it back.
     */
    private static final int DEFAULT_PROXY_PORT = 1080;

    // Telnet commands
    static final int IAC = 255;
    /**
     * SB through DONT form the contiguous range 250 to 254 that commandRead handles; SE marks the
     * end of a subnegotiation.
     */
    private static final int DONT = 254;
    private static final int DO = 253;
    private static final int WONT = 252;
    private static final int WILL = 251;
    private static final int SB = 250;
    private static final int SE = 240;

    protected String hostname;
    protected int port;
    /**
     * Handed unchanged to IpClient each time connect builds a client.
     */
    protected int timeout = 0;
    protected Socket socket = null;
    /**
     * input and output are set by connect, so sendCommand and the option senders need a successful
     * connect first.
     */
    protected TelnetInputStream input = null;
    protected TelnetOutputStream output = null;
    protected Thread reader = null;
    /**
     * Read by the TelnetReader constructor to pick a decoder and by DefaultDecoder on each byte;
     * null selects the default character set.
     */
    private String characterSet = null;

    /**
     * Guarded by the instance lock; dispatch never iterates it directly, only a copy from
     * getListeners.
     */
    private final Vector telnetListeners = new Vector();
    /**
     * Guarded by the instance lock; true from connect until the first disconnect, which is what
     * lets disconnect act only once.
     */
    private boolean connected = false;

    // Variables for proxy connection
    private String proxyHost = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String proxyType = null;

    public Telnet(String hostname) {
        this(hostname, DEFAULT_PORT);
    }

    public Telnet(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * Connect to the host and start reading.
     * @throws TelnetException If the connection fails
     */
    public void connect()
        throws TelnetException {
        // Proxy settings are applied only when a proxy host is set; user, password and type are
        // passed along even when they are null.
        IpClient client = new IpClient(hostname, port, timeout);
        if (proxyHost != null) {
            client.setProxyHost(proxyHost, proxyPort);
            client.setProxyAuthentication(proxyUser, proxyPassword);
            client.setProxyType(proxyType);
        }
        try {
            client.connect();
            socket = client.getSocket();
            input = new TelnetInputStream(this, socket.getInputStream());
            output = new TelnetOutputStream(socket.getOutputStream());
            // The flag is set before the reader starts, so a reader whose stream ends at once
            // still finds the connection open and its disconnect closes the socket and fires the
            // event.
            synchronized (this) {
                connected = true;
            }
            reader = new Thread(new TelnetReader(this, input));
            reader.start();
            // The reader thread is already running here, so dataReceived events can reach
            // listeners before or while the connected event is being fired.
            fireTelnetConnected(hostname, port);
        }
        catch (IpClientException e) {
            // Both failure types become a TelnetException with the same message and the original
            // exception as its cause.
            throw new TelnetException(e.getMessage(), e);
        }
        catch (IOException e) {
            throw new TelnetException(e.getMessage(), e);
        }
    }

    /**
     * Close the connection; only the first call after connecting has an effect.
     */
    public void disconnect() {
        // Checking and clearing the flag under the lock means that of concurrent callers, such as
        // the reader thread ending and a user call, only one closes the socket and fires the
        // event.
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        try {
            socket.close();
        }
        catch (IOException e) {
            // the connection is gone either way
        }
        // Fired on whichever thread called disconnect, which is the reader thread when the stream
        // ends or fails.
        fireTelnetDisconnected(hostname, port);
    }

    /**
     * Data written here has any 255 byte doubled; the result is null until connect has run.
     */
    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * @return The character set the received bytes are decoded with, null for the default one
     */
    public String getCharacterSet() {
        return characterSet;
    }

    /**
     * A listener added during a dispatch is first called on the next event, since dispatch
     * iterates a copy.
     */
    public synchronized void addTelnetListener(TelnetListener listener) {
        telnetListeners.addElement(listener);
    }

    /**
     * Send a Telnet command (IAC command).
     */
    public void sendCommand(int command)
        throws IOException {
        // writeCommand sends the bytes with no doubling, so the leading 255 reaches the host as
        // IAC; for example sendCommand(DO, 1) sends 255 253 1.
        output.writeCommand(new byte[] {(byte) IAC, (byte) command});
    }

    /**
     * Send a Telnet command about an option (IAC command option).
     */
    public void sendCommand(int command, int option)
        throws IOException {
        output.writeCommand(new byte[] {(byte) IAC, (byte) command, (byte) option});
    }

    public void sendDoOption(TelnetOption option) {
        sendOption(DO, option);
    }

    public void sendDontOption(TelnetOption option) {
        sendOption(DONT, option);
    }

    public void sendWillOption(TelnetOption option) {
        sendOption(WILL, option);
    }

    public void sendWontOption(TelnetOption option) {
        sendOption(WONT, option);
    }

    /**
     * Any IOException is dropped here, so the four option senders never throw; the option must not
     * be null.
     */
    private void sendOption(int command, TelnetOption option) {
        try {
            sendCommand(command, option.getOptionCode());
        }
        catch (IOException e) {
            // a broken connection ends the reader thread, which disconnects
        }
    }

    /**
     * Handle a command read after IAC: report the option negotiation of the
     * host, or refuse it when no listener is registered.
     */
    void commandRead(int command)
        throws IOException {
        // Only SB (250), WILL, WONT, DO and DONT (254) carry an option code; any other command,
        // such as SE (240), returns without reading further.
        if (command < SB || command > DONT) {
            return;
        }
        // The option code and subnegotiation bytes are read on the caller's thread, directly from
        // the stream underlying input.
        InputStream in = input.getStream();
        int code = in.read();
        // At end of stream the command is dropped and no event is fired.
        if (code == -1) {
            return;
        }
        TelnetOption option = new TelnetOption(code);
        if (command == SB) {
            // skip the parameters up to IAC SE
            int previous = 0;
            // previous keeps a byte only when it follows no unpaired IAC, so an escaped IAC IAC
            // resets it to 0; in 255 255 240 the 240 is data and scanning continues, while 255 240
            // ends it. The parameters are discarded and listeners get only the option code.
            for (int value = in.read(); value != -1; value = in.read()) {
                if (previous == IAC && value == SE) {
                    break;
                }
                previous = previous == IAC ? 0 : value;
            }
        }
        // Taken once, so all listeners of this command see the same list even if one is added
        // during dispatch.
        Vector listeners = getListeners();
        if (listeners.isEmpty()) {
            // With no listener a DO is answered WONT and a WILL answered DONT, e.g. IAC DO 24
            // produces IAC WONT 24; DONT, WONT and SB get no reply.
            if (command == DO) {
                sendWontOption(option);
            }
            else if (command == WILL) {
                sendDontOption(option);
            }
            return;
        }
        // Every listener gets its own event for the same option; answers are not combined, so each
        // listener that replies sends its own command.
        for (int i = 0; i < listeners.size(); i++) {
            TelnetListener listener = (TelnetListener) listeners.elementAt(i);
            switch (command) {
                case DO:
                    listener.doOption(new DoOptionEvent(this, option));
                    break;
                case DONT:
                    listener.dontOption(new DontOptionEvent(this, option));
                    break;
                case WILL:
                    listener.willOption(new WillOptionEvent(this, option));
                    break;
                case WONT:
                    listener.wontOption(new WontOptionEvent(this, option));
                    break;
                // Only SB reaches this branch, since the range check admits 250 to 254 and the
                // other four have their own cases.
                default:
                    listener.doSubOption(new DoSubOptionEvent(this, option));
            }
        }
    }

    /**
     * Cloned under the same lock as addTelnetListener, so each dispatch iterates a stable copy and
     * callbacks run without the lock.
     */
    private synchronized Vector getListeners() {
        return (Vector) telnetListeners.clone();
    }

    /**
     * Called from connect on the connecting thread, after the reader thread has started.
     */
    protected void fireTelnetConnected(String host, int port) {
        TelnetConnectedEvent event = new TelnetConnectedEvent(this);
        Vector listeners = getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            ((TelnetListener) listeners.elementAt(i)).connected(event);
        }
    }

    protected void fireTelnetDisconnected(String host, int port) {
        TelnetDisconnectedEvent event = new TelnetDisconnectedEvent(this);
        Vector listeners = getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            ((TelnetListener) listeners.elementAt(i)).disconnected(event);
        }
    }

    /**
     * Called on the reader thread with each decoded piece of text, which comes from one byte or
     * one multi-byte character.
     */
    protected void fireDataReceived(String data) {
        TelnetDataReceivedEvent event = new TelnetDataReceivedEvent(this, data);
        Vector listeners = getListeners();
        for (int i = 0; i < listeners.size(); i++) {
            ((TelnetListener) listeners.elementAt(i)).dataReceived(event);
        }
    }

    /**
     * Define the parameters for the proxified connection
     * @param proxyUser The username
     * @param proxyPassword The password
     */
    public void setProxyAuthentication(String proxyUser, String proxyPassword) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Define the proxy parameters
     * @param proxyHost The host name
     * @param proxyPort The host port
     */
    public void setProxyHost(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Define the proxy connection type ("HTTP" or "SOCKS5")
     * @param proxyType The proxy connection type
     */
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * Clear the proxy settings
     */
    public void clearProxySettings() {
        // Goes back to the state before any setter: no proxy host, the default proxy port, no
        // credentials and no type, so the next connect goes direct.
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(null);
    }

    /**
     * Runs on the thread started by connect; the decoder type is chosen once in the constructor,
     * so a later character set change does not switch decoders.
     */
    public static class TelnetReader implements Runnable {
        final Telnet telnet;
        /**
         * Names filled in by the static initializer, compared in the constructor against the
         * connection's character set.
         */
        private static final String[] charsetNames;


        private ByteDecoder decoder = null;
        InputStream stream = null;

        public TelnetReader(Telnet telnet, InputStream stream) {
            this.telnet = telnet;
            this.decoder = null;
            this.stream = null;
            this.stream = stream;
            String characterSet;
            // A null character set selects DefaultDecoder at once.
            if((characterSet = telnet.getCharacterSet()) == null) {
                this.decoder = new DefaultDecoder(telnet);
                return;
            }

            // Trimmed and lower-cased so the comparison ignores case and surrounding spaces; the
            // first two names select UTF8Decoder, the third EUCKoreanDecoder and anything else
            // DefaultDecoder.
            characterSet = characterSet.trim().toLowerCase();
            if(characterSet.equals(charsetNames[1]) || characterSet.equals(charsetNames[0])) {
                this.decoder = new UTF8Decoder(telnet);
                return;
            }

            if(characterSet.equals(charsetNames[2])) {
                this.decoder = new EUCKoreanDecoder(telnet);
                return;
            }

            this.decoder = new DefaultDecoder(telnet);
        }

        public void run() {
            // A one-byte buffer hands each lead byte to the decoder alone, which then reads the
            // remaining bytes of that character itself, so a character is never split between two
            // events.
            byte[] buffer = new byte[1];

            try {
                int count;
                // The loop also stops on a zero count; either way the thread falls through to
                // disconnect.
                while((count = this.stream.read(buffer)) != -1 && count != 0) {
                    telnet.fireDataReceived(this.decoder.getDecodedString(buffer, this.stream));
                }
            } catch (IOException e) {
                // A read failure ends the thread quietly after closing the connection.
                telnet.disconnect();
                return;
            } catch (Throwable e) {
                // Any other throwable also closes the connection first and is then rethrown,
                // ending the thread with it.
                telnet.disconnect();
                throw e;
            }

            telnet.disconnect();
        }

        static {
            // Fills one slot of charsetNames per block below.
            String[] names = new String[3];
            char[] chars = "".toCharArray();

            for(int index = 0; index < chars.length; ++index) {
                int key;
                switch(index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 6;
                }

                chars[index] = (char)(chars[index] ^ key);
            }

            names[0] = (new String(chars)).intern();
            char[] secondChars = "".toCharArray();

            for(int index = 0; index < secondChars.length; ++index) {
                int key;
                switch(index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 6;
                }

                secondChars[index] = (char)(secondChars[index] ^ key);
            }

            names[1] = (new String(secondChars)).intern();
            char[] thirdChars = "".toCharArray();

            for(int index = 0; index < thirdChars.length; ++index) {
                int key;
                switch(index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 6;
                }

                thirdChars[index] = (char)(thirdChars[index] ^ key);
            }

            names[2] = (new String(thirdChars)).intern();
            charsetNames = names;
        }
    }

    /**
     * Turns the bytes received by the <CODE>TelnetReader</CODE> into text,
     * reading the further bytes of a multi-byte character from the stream.
     */
    public abstract static class ByteDecoder {
        /**
         * Decoders read the connection's character set through this reference.
         */
        protected final Telnet telnet;

        public ByteDecoder(Telnet telnet) {
            this.telnet = telnet;
        }

        /**
         * @param data The byte read
         * @param stream The stream the further bytes are read from
         * @return The decoded text
         */
        public abstract String getDecodedString(byte[] data, InputStream stream);

        /**
         * Read further bytes of a character.
         * @return <CODE>count + 1</CODE> bytes with the bytes read from index 1 on
         *         (index 0 is left for the first byte), or null at the end of the stream
         */
        protected byte[] getBytes(int count, InputStream stream)
            throws IOException {
            // Index 0 stays free for the caller to store the lead byte; count 2 fills indexes 1
            // and 2 of a three-byte array. If the stream ends partway, bytes already read are
            // dropped and null is returned.
            byte[] bytes = new byte[count + 1];
            for (int i = 1; i <= count; i++) {
                int value = stream.read();
                if (value == -1) {
                    return null;
                }
                bytes[i] = (byte) value;
            }
            return bytes;
        }
    }

    /**
     * Decodes each byte on its own, with the character set of the connection
     * or, when none is set or it is not supported, with the default character set.
     */
    public static class DefaultDecoder extends ByteDecoder {

        public DefaultDecoder(Telnet telnet) {
            super(telnet);
        }

        @Override
        public String getDecodedString(byte[] data, InputStream stream) {
            // Read on every call, so a change of character set applies from the next byte on.
            String characterSet = telnet.getCharacterSet();
            if (characterSet != null) {
                try {
                    return new String(data, characterSet);
                } catch (UnsupportedEncodingException e) {
                    // fall back to the default character set
                }
            }
            return new String(data);
        }
    }

    /**
     * Decodes one UTF-8 character from its lead byte, reading its continuation bytes from the
     * stream; any other byte is decoded alone.
     */
    public static class UTF8Decoder extends ByteDecoder {
        final Telnet telnet;
        private static final String charsetName;


        public UTF8Decoder(Telnet telnet) {
            super(telnet);
            this.telnet = telnet;
        }

        @Override
        public String getDecodedString(byte[] data, InputStream stream) {
            String result;
            try {
                byte[] fullBytes = null;
                // the lead byte tells how many continuation bytes follow
                if((data[0] & 240) == 240) {
                    // Tests run from most to fewest set bits: lead 0xE2 fails the first (0xE2 &
                    // 0xF0 = 0xE0) and passes the second, so two more bytes are read; 0xC3 reads
                    // one; ASCII and lone 0x80 to 0xBF bytes read none.
                    fullBytes = this.getBytes(3, stream);
                } else if((data[0] & 224) == 224) {
                    fullBytes = this.getBytes(2, stream);
                } else if((data[0] & 192) == 192) {
                    fullBytes = this.getBytes(1, stream);
                }

                // Null means either a single-byte character or an end of stream partway through;
                // either way only the lead byte is decoded.
                if(fullBytes == null) {
                    return new String(data, charsetName);
                }

                fullBytes[0] = data[0];
                result = new String(fullBytes, charsetName);
            } catch (Exception e) {
                // Any failure, including an I/O error while reading continuation bytes, decodes
                // the lead byte with the platform default charset and is not passed on, so the
                // reader keeps going.
                result = new String(data);
            }

            return result;
        }

        static {
            // Builds charsetName, the character set used by getDecodedString.
            char[] chars = "".toCharArray();

            for(int index = 0; index < chars.length; ++index) {
                int key;
                switch(index % 5) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 127;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 59;
                        break;
                    default:
                        key = 81;
                }

                chars[index] = (char)(chars[index] ^ key);
            }

            charsetName = (new String(chars)).intern();
        }
    }

    /**
     * Decodes a two-byte character when the lead byte is in range, reading the second byte from
     * the stream; any other byte is decoded alone.
     */
    public static class EUCKoreanDecoder extends ByteDecoder {
        final Telnet telnet;
        private static final String charsetName;


        public EUCKoreanDecoder(Telnet telnet) {
            super(telnet);
            this.telnet = telnet;
        }

        @Override
        public String getDecodedString(byte[] data, InputStream stream) {
            String result;
            try {
                byte[] fullBytes = null;
                // Masked because byte is signed: byte -80 gives 176 (0xB0), a lead byte, so one
                // more byte is read and both are decoded together.
                int lead = data[0] & 255;
                // a lead byte in 0xA1..0xFE is followed by one more byte
                if(lead >= 161 && lead <= 254) {
                    fullBytes = this.getBytes(1, stream);
                }

                if(fullBytes == null) {
                    return new String(data, charsetName);
                }

                fullBytes[0] = data[0];
                result = new String(fullBytes, charsetName);
            } catch (Exception e) {
                // Same fallback as UTF8Decoder: only the lead byte is decoded, with the platform
                // default charset.
                result = new String(data);
            }

            return result;
        }

        static {
            // Builds charsetName, the character set used by getDecodedString.
            char[] chars = "".toCharArray();

            for(int index = 0; index < chars.length; ++index) {
                int key;
                switch(index % 5) {
                    case 0:
                        key = 73;
                        break;
                    case 1:
                        key = 39;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 69;
                        break;
                    default:
                        key = 39;
                }

                chars[index] = (char)(chars[index] ^ key);
            }

            charsetName = (new String(chars)).intern();
        }
    }
}
