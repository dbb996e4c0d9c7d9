package com.elrorio.util;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a wrapper of a PrintStream that will remap all System.out streams
 * to one stream, such that if you keep a handle to this stream and release it twice,
 * stdout will not get closed.
 * <p/>
 * Note: when writing a line, a system newline will be appended to the input
 *
 */

class SharedPrintStream {

    private static final SharedPrintStream stdoutInstance = new SharedPrintStream(System.out);

    private static final Map instances = new HashMap();
    private final PrintStream stream;
    private int refCount;

    public static synchronized SharedPrintStream acquire(PrintStream stream) {
        Checks.checkNotNull(stream);

        if (stream == System.out) {
            return stdoutInstance;
        } else {
            // a wrapper released to the end has closed its stream and is not handed out again
            if (!instances.containsKey(stream) || ((SharedPrintStream) instances.get(stream)).isUnused()) {
                SharedPrintStream instance = new SharedPrintStream(stream);
                instances.put(stream, instance);
                return instance;
            } else {
                SharedPrintStream sharedPrintStream = (SharedPrintStream) instances.get(stream);
                sharedPrintStream.retain();
                return sharedPrintStream;
            }
        }
    }

    private SharedPrintStream(PrintStream stream) {
        this.stream = stream;
        this.refCount = 1;
    }

    private synchronized void retain() {
        refCount++;
    }

    private synchronized void decrement() {
        refCount--;
    }

    public synchronized void write(String line) {
        if (isUnused()) {
            return;
        }
        stream.println(line);
    }

    /**
     * Releases a reference to this stream, the stream will not
     * actually be closed if
     * <ol>
     * <li>it's already unused</li>
     * <li>it's a reference to stdout</li>
     * </ol>
     */
    public synchronized void release() {
        if (this == stdoutInstance)
            return;

        decrement();

        if (refCount == 0)
            stream.close();
    }

    public synchronized boolean isUnused() {
        return refCount == 0;
    }

    public PrintStream getStream() {
        return stream;
    }
}
