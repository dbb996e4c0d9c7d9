package com.elrorio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channel;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility helpers for working with standard Java I/O types. Everything here is
 * static and designed to smooth out the rough edges of {@code InputStream},
 * {@code OutputStream}, {@code Reader}, {@code Writer}, and their networked
 * cousins.
 */
public class IoUtils {

    /*
     * private constructor
     */
    private IoUtils() {}

    /**
     * Closes the provided stream, suppressing any exception with a
     * log message. Callers should be allowed to avoid the painful try/catch
     * dance when dealing with streams associated with network resources and
     * such. Does nothing if the stream is {@code null}.
     * @param stream the input stream to be closed.
     */
    public static void closeQuietly( InputStream stream ) {
        if ( stream == null )
            return;
        try {
            stream.close();
        } catch ( Throwable t ) {
            logWarning( strings[7], t );
        }
    }

    /**
     * Closes the provided stream, suppressing any exception with a
     * log message. Callers should be allowed to avoid the painful try/catch
     * dance when dealing with streams associated with network resources and
     * such. Does nothing if the stream is {@code null}.
     * @param stream the output stream to be closed.
     */
    public static void closeQuietly( OutputStream stream ) {
        if ( stream == null )
            return;
        try {
            stream.close();
        } catch ( Throwable t ) {
            logWarning( strings[7], t );
        }
    }

    /**
     * Closes the provided reader, suppressing any exception with a
     * log message. Callers should be allowed to avoid the painful try/catch
     * dance when dealing with streams associated with network resources and
     * such. Does nothing if the reader is {@code null}.
     * @param reader the reader to be closed.
     */
    public static void closeQuietly( Reader reader ) {
        if ( reader == null )
            return;
        try {
            reader.close();
        } catch ( Throwable e ) {
            logWarning( strings[2], e );
        }
    }

    /**
     * Closes the provided writer, suppressing any exception with a
     * log message. Callers should be allowed to avoid the painful try/catch
     * dance when dealing with streams associated with network resources and
     * such. Does nothing if the writer is {@code null}.
     * @param writer the writer to be closed.
     */
    public static void closeQuietly( Writer writer ) {
        if ( writer == null )
            return;
        try {
            writer.close();
        } catch ( Throwable e ) {
            logWarning( strings[5], e );
        }
    }

    /**
     * Closes the provided socket, suppressing any exception with a
     * log message. Callers should be allowed to avoid the painful try/catch
     * dance when dealing with streams associated with network resources and
     * such. Does nothing if the socket is {@code null}.
     * @param socket the socket to be closed.
     */
    public static void closeQuietly( Socket socket ) {
        if ( socket == null )
            return;
        try {
            socket.close();
        } catch ( Throwable e ) {
            logWarning( strings[6], e );
        }
    }

    /**
     * Closes the provided server socket, suppressing any exception
     * with a log message. Callers should be allowed to avoid the painful
     * try/catch dance when dealing with streams associated with network
     * resources and such. Does nothing if the socket is {@code null}.
     * @param socket the socket to be closed.
     */
    public static void closeQuietly( ServerSocket socket ) {
        if ( socket == null )
            return;
        try {
            socket.close();
        } catch ( Throwable e ) {
            logWarning( strings[6], e );
        }
    }

    /**
     * Closes the provided random access file, suppressing any exception
     * with a log message. Does nothing if the file is {@code null}.
     * @param file the file to be closed.
     */
    public static void closeQuietly( RandomAccessFile file ) {
        if ( file == null )
            return;
        try {
            file.close();
        } catch ( Throwable e ) {
            logWarning( strings[8], e );
        }
    }

    /**
     * Closes the provided channel, suppressing any exception
     * with a log message. Does nothing if the channel is {@code null}.
     * @param channel the channel to be closed.
     */
    public static void closeQuietly( Channel channel ) {
        if ( channel == null )
            return;
        try {
            channel.close();
        } catch ( Throwable e ) {
            logWarning( strings[9], e );
        }
    }

    /**
     * Executes the provided {@code Action}, catching any throwable with a
     * log message. Useful for instances where cleanup is best performed
     * inside of a finally block, but a failure while executing it should
     * not propagate. Does nothing if the action is {@code null}.
     * @param action the action to be executed quietly.
     */
    public static void closeQuietly( Action action ) {
        if ( action == null )
            return;
        try {
            action.execute();
        } catch ( Throwable t ) {
            logWarning( strings[11], t );
        }
    }

    /**
     * Reads the next byte from the stream, converting the end-of-stream
     * case (-1) to an {@code EOFException}.
     * @param stream the stream whose byte we want to read.
     * @return the next available byte in the stream with no sign extension.
     * @throws IOException if an error occurs while reading from the stream.
     * @throws EOFException if the end of the stream is encountered.
     */
    public static int readUnsignedByte( InputStream stream ) throws IOException {
        int b = stream.read();
        if ( b == -1 )
            throw new EOFException();
        return b & 0xff;
    }

    /**
     * Populates the provided byte array with bytes read from the stream. This
     * is unlike a usual {@code InputStream.read(byte[])} in that it will not
     * return back until every byte in the array has been filled or an {@code
     * EOFException} has been thrown.
     *
     * This method will pump in the contents of the stream into the provided byte
     * array up until the point that there is no more room in the array.
     * @param b the byte array that will be filled with bytes read from the stream.
     * @param stream the stream whose byte we want to read.
     * @return the filled, provided byte array.
     * @throws IOException if an error occurs while reading from the stream.
     * @throws EOFException if the end of the stream is encountered.
     */
    public static byte[] readFully( byte[] b, InputStream stream ) throws IOException {
        return readFully( b, 0, b.length, stream );
    }

    /**
     * Fills the designated portion of the provided byte array with bytes read
     * from the stream. This uses the same logic as {@link #readFully(byte[], InputStream)}
     * but just operates on a section of the buffer.
     * @param b the byte array that will be filled with bytes read from the stream.
     * @param offset the position in the byte array where bytes will be stored from
     * the stream.
     * @param length the number of bytes to read in.
     * @param stream the stream whose byte we want to read.
     * @return the provided array.
     * @throws IOException if an error occurs while reading from the stream.
     * @throws EOFException if the end of the stream is encountered.
     */
    public static byte[] readFully( byte[] b, int offset, int length, InputStream stream ) throws IOException {
        Checks.checkArrayRange( b, offset, length );

        int remaining = length;
        while ( remaining > 0 ) {
            int read = stream.read( b, offset, remaining );
            if ( read == -1 )
                throw new EOFException();
            offset += read;
            remaining -= read;
        }
        return b;
    }

    /**
     * Reads the designated number of bytes directly into the provided buffer.
     * @param builder the buffer into which the bytes are read and appended
     * to the end of anything already in the buffer.
     * @param numToRead the number of bytes to be read.
     * @param stream the stream from which bytes are read.
     * @throws IOException if an exception occurs while reading from the stream.
     */
    public static void readIntoBuffer( ByteBuilder builder, int numToRead, InputStream stream ) throws IOException {
        if ( builder.getRemaining() < numToRead )
            builder.ensureCapacity( numToRead );
        IoUtils.readFully( builder.getBuffer(), builder.getPosition(), numToRead, stream );
        builder.setPosition( builder.getPosition() + numToRead );
    }

    /**
     * Reads the stream until the provided delimiter is found. The delimiter will
     * be included in the returned byte array if {@code includeDelimiter} is {@code
     * true}; otherwise, a trailing delimiter will be removed.
     *
     * This method will return {@code null} if the stream ends before any data
     * is read.
     * @param stream the stream from which bytes will be read.
     * @param delimiter the delimiting byte sequence.
     * @param includeDelimiter {@code true} if the byte sequence should be included
     * at the end of the returned byte array.
     * @return the byte array with bytes read from the stream in the order in which they
     * appeared in the stream. The {@code includeDelimiter} flag will be respected here.
     *
     * @throws IOException if an exception occurs while reading from the stream.
     */
    public static byte[] readUntilDelimiter( InputStream stream, byte[] delimiter, boolean includeDelimiter ) throws IOException {
        ByteBuilder builder = new ByteBuilder( 64 );
        return readUntilDelimiter( stream, builder, delimiter, includeDelimiter, Integer.MAX_VALUE ) == -1 ? null : builder.toByteArray();
    }

    /**
     * Reads the stream until the provided delimiter is found. The delimiter will
     * be included in the buffer if {@code includeDelimiter} is {@code true}.
     *
     * This method will return {@code -1} if the stream ends before any data
     * is read; otherwise, the count of bytes kept in the buffer will be returned.
     * @param stream the stream from which bytes will be read.
     * @param builder the buffer to which the bytes are written.
     * @param delimiter the delimiting byte sequence.
     * @param includeDelimiter {@code true} if the byte sequence should be included
     * in the output buffer.
     * @return the number of bytes read from the stream, or {@code -1} if the
     * stream ends before any data is read.
     *
     * @throws IOException if an exception occurs while reading from the stream or
     * writing to the buffer.
     */
    public static int readUntilDelimiter( InputStream stream, ByteBuilder builder, byte[] delimiter, boolean includeDelimiter ) throws IOException {
        return readUntilDelimiter( stream, builder, delimiter, includeDelimiter, Integer.MAX_VALUE );
    }

    /**
     * Reads the stream until the provided delimiter is found. The delimiter will
     * be included in the buffer if {@code includeDelimiter} is {@code true}.
     *
     * This method will return {@code -1} if the stream ends before any data
     * is read; otherwise, the count of bytes kept in the buffer will be returned.
     * @param stream the stream from which bytes will be read.
     * @param builder the buffer to which the bytes are written.
     * @param delimiter the delimiting byte sequence.
     * @param includeDelimiter {@code true} if the byte sequence should be included
     * in the output buffer.
     * @param maxCount the maximum number of bytes that may be read from the stream
     * before getting the delimiter.
     * @return the number of bytes read from the stream, or {@code -1} if the
     * stream ends before any data is read.
     *
     * @throws IOException if an exception occurs while reading from the stream or
     * writing to the buffer.
     */
    public static int readUntilDelimiter( InputStream stream, ByteBuilder builder, byte[] delimiter, boolean includeDelimiter, int maxCount ) throws IOException {
        Checks.checkAtLeast( delimiter.length, 0, strings[0] );
        Checks.checkAtLeast( maxCount, 0, strings[1] );

        int count = 0;
        int b;
        boolean foundStuff = false;
        while ( ( b = stream.read() ) != -1 ) {
            foundStuff = true;
            count++;
            builder.append( (byte)b );

            // the delimiter may begin inside a broken partial match, so the kept tail is compared
            if ( count >= delimiter.length && builder.endsWith( delimiter ) ) {
                break;
            }

            if ( count >= maxCount )
                break;
        }

        if ( !includeDelimiter && foundStuff && builder.endsWith( delimiter ) ) {
            builder.truncate( builder.getPosition() - delimiter.length );
            count -= delimiter.length;
        }

        return foundStuff ? count : -1;
    }

    /**
     * Reads the reader until the provided delimiter is found. The delimiter will
     * be included in the builder if {@code includeDelimiter} is {@code true}.
     *
     * This method will return {@code -1} if the reader ends before any data
     * is read; otherwise, the count of characters kept in the builder will be returned.
     * @param reader the reader from which characters will be read.
     * @param builder the buffer to which the characters are written.
     * @param delimiter the delimiting character sequence.
     * @param includeDelimiter {@code true} if the character sequence should be included
     * in the output buffer.
     * @return the number of characters read from the reader, or {@code -1} if the
     * reader ends before any data is read.
     *
     * @throws IOException if an exception occurs while reading from the reader or
     * writing to the buffer.
     */
    public static int readUntilDelimiter( Reader reader, StringBuffer builder, String delimiter, boolean includeDelimiter ) throws IOException {
        return readUntilDelimiter( reader, builder, delimiter, includeDelimiter, Integer.MAX_VALUE );
    }

    /**
     * Reads the reader until the provided delimiter is found. The delimiter will
     * be included in the builder if {@code includeDelimiter} is {@code true}.
     *
     * This method will return {@code -1} if the reader ends before any data
     * is read; otherwise, the count of characters kept in the builder will be returned.
     * @param reader the reader from which characters will be read.
     * @param builder the buffer to which the characters are written.
     * @param delimiter the delimiting character sequence.
     * @param includeDelimiter {@code true} if the character sequence should be included
     * in the output buffer.
     * @param maxCount the maximum number of characters that may be read from the reader
     * before getting the delimiter.
     * @return the number of characters read from the reader, or {@code -1} if the
     * reader ends before any data is read.
     *
     * @throws IOException if an exception occurs while reading from the reader or
     * writing to the buffer.
     */
    public static int readUntilDelimiter( Reader reader, StringBuffer builder, String delimiter, boolean includeDelimiter, int maxCount ) throws IOException {
        Checks.checkAtLeast( delimiter.length(), 0, strings[4] );
        Checks.checkAtLeast( maxCount, 0, strings[3] );

        int count = 0;
        int b;
        boolean foundStuff = false;
        while ( ( b = reader.read() ) != -1 ) {
            foundStuff = true;
            count++;
            builder.append( (char)b );

            // the delimiter may begin inside a broken partial match, so the kept tail is compared
            int tail = builder.length() - delimiter.length();
            if ( count >= delimiter.length() && builder.indexOf( delimiter, tail ) == tail ) {
                break;
            }

            if ( count >= maxCount )
                break;
        }

        if ( !includeDelimiter && foundStuff && builder.toString().endsWith( delimiter ) ) {
            builder.delete( builder.length() - delimiter.length(), builder.length() );
            count -= delimiter.length();
        }

        return foundStuff ? count : -1;
    }

    /**
     * Reads all bytes provided by this input stream and closes it afterward.
     *
     * @param stream the stream from which data is read.
     * @return all bytes provided by the stream until the stream reports EOF.
     * @throws IOException if there is a problem reading from the stream.
     */
    public static byte[] readAllBytes( InputStream stream ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            copy( stream, baos );
            return baos.toByteArray();
        } finally {
            closeQuietly( stream );
        }
    }

    /**
     * Returns all bytes provided by a file. This will close any open resources
     * related to the file (e.g. the {@code FileInputStream}).
     * @param file the file from which data is read.
     * @return all bytes provided by the file.
     * @throws IOException if there is a problem reading from the file.
     */
    public static byte[] readFileBytes( File file ) throws IOException {
        return readAllBytes( new FileInputStream( file ) );
    }

    /**
     * Reads all characters provided by this reader and closes it afterward.
     *
     * @param reader the reader from which the data is read.
     * @return all characters provided by the reader until the reader reports EOF.
     * @throws IOException if there is a problem reading from the reader.
     */
    public static String readAllText( Reader reader ) throws IOException {
        StringWriter writer = new StringWriter();
        try {
            copy( reader, writer );
            return writer.toString();
        } finally {
            closeQuietly( reader );
        }
    }

    /**
     * Reads all text from the provided file. This will close any open
     * resources related to the file (e.g. the {@code FileInputStream}).
     * @param file the file to read.
     * @param charSetName the charset name to use.
     * @return the read text from the file.
     * @throws IOException if there is a problem reading from the file.
     */
    public static String readFileText( File file, String charSetName ) throws IOException {
        return readAllText( new InputStreamReader( new FileInputStream( file ), charSetName ) );
    }

    /**
     * Writes the provided bytes to the output stream and closes it afterward.
     * @param bytes the bytes to be written.
     * @param stream the stream to which data is written.
     * @throws IOException if there is a problem writing to the stream.
     */
    public static void writeBytes( byte[] bytes, OutputStream stream ) throws IOException {
        try {
            stream.write( bytes );
            stream.close();
        } finally {
            closeQuietly( stream );
        }
    }

    /**
     * Writes the provided bytes to the provided file. This will close any open
     * resources related to the file (e.g. the {@code FileOutputStream}).
     * @param bytes the bytes to write.
     * @param file the file to which the bytes are written.
     * @throws IOException if there is a problem writing to the file.
     */
    public static void writeFileBytes( byte[] bytes, File file ) throws IOException {
        writeBytes( bytes, new FileOutputStream( file ) );
    }

    /**
     * Writes the characters to the writer and closes it afterward.
     * @param chars the characters to be written to the writer.
     * @param writer the writer to which data is written.
     * @throws IOException if there is a problem writing to the writer.
     */
    public static void writeText( String chars, Writer writer ) throws IOException {
        try {
            writer.write( chars );
            writer.close();
        } finally {
            closeQuietly( writer );
        }
    }

    /**
     * Writes the characters to the file. This will close any open resources associated
     * with the file (e.g. the {@code FileOutputStream}).
     * @param chars the characters to be written to the file.
     * @param file the file to which the characters are written.
     * @param charsetName the charset name to use.
     * @throws IOException if there is a problem writing to the file.
     */
    public static void writeFileText( String chars, File file, String charsetName ) throws IOException {
        writeText( chars, new OutputStreamWriter( new FileOutputStream( file ), charsetName ) );
    }

    /**
     * Stores the provided {@code Properties} instance to the designated
     * file and closes the file once the write operation completes.
     * @param properties the {@code Properties} to store.
     * @param comments the comments to be inserted into the file.
     * @param file the file to which the properties are to be written.
     * @throws IOException if there is an error writing to the file.
     */
    public static void storeProperties( Properties properties, String comments, File file ) throws IOException {
        FileOutputStream stream = new FileOutputStream( file );
        try {
            properties.store( stream, comments );
        } finally {
            IoUtils.closeQuietly( stream );
        }
    }

    /**
     * Load properties from the file provided, closing the appropriate resources
     * after completion.
     * @param file the file to read.
     * @return loaded properties.
     */
    public static Properties loadProperties( File file ) throws IOException {
        FileInputStream stream = new FileInputStream( file );
        Properties properties = new Properties();
        try {
            properties.load( stream );
            return properties;
        } finally {
            closeQuietly( stream );
        }
    }

    /**
     * Load properties from the file path provided, closing the appropriate resources
     * after completion.
     * @param path the path from which properties are to be loaded.
     * @return loaded properties.
     */
    public static Properties loadProperties( String path ) throws IOException {
        return loadProperties( new File( path ) );
    }

    /**
     * Load properties from the class resource provided, closing the appropriate
     * resources after completion.
     * @param clazz the class used to locate the resource.
     * @param key the resource name from which properties are to be loaded.
     * @return loaded properties.
     */
    public static Properties loadProperties( Class clazz, String key ) throws IOException {
        InputStream stream = clazz.getResourceAsStream( key );
        Properties properties = new Properties();
        try {
            properties.load( stream );
            return properties;
        } finally {
            closeQuietly( stream );
        }
    }

    /**
     * Copies all bytes presented by this input stream to the given output stream
     * without closing either stream.
     * @param is the stream from which data will be read.
     * @param os the stream to which data will be written.
     * @return the number of bytes copied.
     * @throws IOException if there is a problem during reads or writes.
     */
    public static long copy( InputStream is, OutputStream os ) throws IOException {
        int count;
        long total = 0L;
        byte[] buffer = new byte[1<<5];
        while ( ( count = is.read(buffer) ) != -1 ) {
            os.write( buffer, 0, count );
            total += count;
        }
        return total;
    }

    /**
     * Copies all characters provided by this reader to the given writer without
     * closing either resource.
     * @param reader the reader from which data will be read.
     * @param writer the writer to which data will be written.
     * @return the number of characters copied.
     * @throws IOException if there is a problem during reads or writes.
     */
    public static long copy( Reader reader, Writer writer ) throws IOException {
        int count;
        long total = 0L;
        char[] buffer = new char[1<<5];
        while ( ( count = reader.read(buffer) ) != -1 ) {
            writer.write( buffer, 0, count );
            total += count;
        }
        return total;
    }

    /**
     * Copies lines from the supplied reader to the supplied writer without closing either
     * resource.
     * @param reader the reader from which lines are to be read.
     * @param writer the writer to which the lines are to be written.
     * @throws IOException if there is an issue reading from the reader or writing to the writer.
     */
    public static void copyLines( BufferedReader reader, BufferedWriter writer ) throws IOException {
        String line;
        while ( ( line = reader.readLine() ) != null ) {
            writer.write( line );
            writer.newLine();
        }
        writer.flush();
    }

    /**
     * Converts the provided exception to an {@code IOException}. This method ensures
     * that the original exception is preserved as the cause in the resultant instance.
     * @param e the exception being converted.
     * @return {@code IOException}.
     */
    public static IOException toIOException( Throwable e ) {
        if ( e instanceof IOException )
            return (IOException)e;

        IOException io = new IOException( e.getMessage() );
        io.initCause( e );
        return io;
    }

    /*
     * convenience method for logging a warning exception without
     * passing along the exception to the caller.
     */
    private static void logWarning( String msg, Throwable t ) {
        Logger.getLogger( strings[10] ).log( Level.WARNING, msg, t );
    }

    // log messages, argument names and the logger name
    private static final String[] strings;
    static {
        String[] temp = new String[12];
        temp[0] = "";
        temp[1] = "";
        temp[2] = "";
        temp[3] = "";
        temp[4] = "";
        temp[5] = "";
        temp[6] = "";
        temp[7] = "";
        temp[8] = "";
        temp[9] = "";
        temp[10] = "";
        temp[11] = "";
        strings = temp;
    }
}
