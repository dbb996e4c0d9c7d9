package com.elrorio.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A default implementation of a logger. Logs events/messages to a {@link PrintStream}.
 *
 */
public class Logger2 {

    /**
     * The underlying output stream.
     */
    private final SharedPrintStream sink;

    /**
     * The current logger level dictating what events will be processed.
     */
    private Priority level;

    /**
     * Indicates whether the logged output should have the severity level included in the
     * output. The default is <code>true</code>.
     */
    private boolean showLevel = true;

    /**
     * Indicates whether the logged output should have the timestamp included in the output.
     * The default is <code>true</code>.
     */
    private boolean showTimestamp = true;

    // Key for the encoded text constants below.
    private static final int[] KEY = {114, 32, 97, 98, 1};

    private static final String[] TEXT = {decode(""), decode(""), decode("")};

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ KEY[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Initializes this logger with the specified logger {@link Priority level} and
     * {@link PrintStream}.
     *
     * @param level The logger level. Must be a known logger level.
     * @param stream The output stream. Must not be <code>null</code>.
     */
    public Logger2(Priority level, PrintStream stream) {
        Checks.notNull(level);
        Checks.notNull(stream);

         this.level = level;
         this.sink = SharedPrintStream.acquire(stream);
    }

    /**
     * Initializes this logger with the specified {@link PrintStream}. The
     * {@link Logger2#level level} defaults to {@link Priority#OFF}.
     *
     * @param stream The output stream. Must not be <code>null</code>.
     */
    public Logger2(PrintStream stream) {
        this(Priority.OFF, stream);
    }

    /**
     * Releases this logger's underlying stream.
     */
    public synchronized void flush() {
        this.sink.release();
    }

    /**
     * Returns whether this logger's underlying stream is flagged as unused. While it is,
     * nothing is logged.
     *
     * @return <code>true</code> if the underlying stream is flagged as unused;
     * <code>false</code> otherwise.
     */
    public synchronized boolean checkError() {
        return this.sink.isUnused();
    }

    /**
     * Returns the set logging level for this logger.
     *
     * @return the assigned level.
     */
    public synchronized Priority getLevel() {
        return this.level;
    }

    /**
     * Attempts to update this logger's level.
     *
     * @param level The new logger level that dictates what events it will process.
     */
    public synchronized void setLevel(Priority level) {
        Checks.notNull(level);
        this.level = level;
    }

    /**
     * Attempts to log the message with the specified event type/priority.
     *
     * @param priority The event type. Must be a known event type. Must not be
     * <code>null</code>.
     * @param message The message to log.
     */
    public synchronized void log(Priority priority, String message) {
        boolean flag = ByteStrings.flag;
        Checks.notNull(priority);

        int skip = checkError() ? 1 : 0;
        if (!flag) {
            if (skip != 0) return;
            skip = priority.equals(Priority.OFF) ? 1 : 0;
        }
        if (!flag) {
            if (skip != 0) return;
            skip = this.level.compareTo(priority);
        }

        if (skip > 0) return;
        String s = "";

        boolean show = this.showTimestamp;
        if (!flag) {
            if (show) {
                Date now = new Date(System.currentTimeMillis());
                DateFormat df = new SimpleDateFormat(TEXT[0]);
                s = (s + df.format(now) + " ");
            }
            show = this.showLevel;
        }

        if (show) {
            s = s + (priority + " ");
        }
        s = (s + message);

        this.sink.write(s);
    }

    /**
     * Convenience method for sending an information message to this logger.
     *
     * @param message The message to log.
     */
    public synchronized void logInfo(String message) {
        this.log(Priority.INFO, message);
    }

    /**
     * Logs an information message, as {@link #logInfo(String)}.
     *
     * @param message The message to log.
     */
    public synchronized void log(String message) {
        this.logInfo(message);
    }

    /**
     * Convenience method for sending a warning message to this logger.
     *
     * @param message The message to log.
     */
    public synchronized void logWarning(String message) {
        this.log(Priority.WARNING, message);
    }

    /**
     * Convenience method for sending an error message to this logger.
     *
     * @param message The message to log.
     */
    public synchronized void logError(String message) {
        this.log(Priority.ERROR, message);
    }

    /**
     * Convenience method for logging an exception.
     *
     * @param message The message to log.
     * @param t The exception to log.
     */
    public synchronized void logException(
            String message,
            Throwable t) {
        boolean flag = ByteStrings.flag;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));

        String msg = message;
        if (!flag && msg == null) {
            msg = t.getMessage();
            msg = msg != null ? t.getMessage() : "";
        }

        this.logError((msg) + " " + sw.toString());
    }

    /**
     * Convenience method for logging an exception.
     *
     * @param t The exception to log.
     */
    public synchronized void error(Throwable t) {
        logException(t.getMessage(), t);
    }

    /**
     * Returns the underlying {@link PrintStream} used by this logger.
     *
     * @return this logger's underlying {@link PrintStream}.
     */
    public PrintStream getOutput() {
        return this.sink.getStream();
    }

    /**
     * Returns a {@link String} representation of this logger.
     *
     * @return a {@link String} representation of this.
     */
    public synchronized String toString() {
        return TEXT[2] + this.level + TEXT[1];
    }

    /**
     * Indicates whether the log should include the severity level.
     *
     * @return whether the log should include the severity level
     */
    public boolean isShowLevel() {
        return showLevel;
    }

    /**
     * Indicates whether the log should include the timestamp.
     *
     * @return whether the log should include the timestamp
     */
    public boolean isShowTimestamp() {
        return showTimestamp;
    }

    /**
     * Sets the flag for whether the log should include the severity level.
     *
     * @param showLevel whether the log should include the severity level
     */
    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    /**
     * Sets the flag for whether the log should include the timestamp.
     *
     * @param showTimestamp whether the log should include the timestamp
     */
    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

}
