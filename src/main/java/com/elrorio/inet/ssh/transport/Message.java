package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public abstract class Message {

    private static final String   readMethodName = decode("");
    private static final Class[]  readParamTypes = new Class[] { InputStream.class };

    protected final int           type;
    protected long                id             = 0;

    public static int strictPadding;

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = { 104, 124, 12, 36, 9 };
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ key[index % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Reads a message of a specified type from an input stream.
     *
     * @param input
     *            stream to read from. <code>null</code> can not be provided.
     * @param type
     *            type of a message to reade. <code>null</code> can not be
     *            provided.
     * @return message read from a stream.
     * @throws TransportException
     *             if cannot read message of a specified type from an
     *             input stream.
     */
    public static Message readFrom(InputStream input, Class type) throws TransportException {
        try {
            return (Message) type.getMethod(readMethodName, readParamTypes).invoke(null, new Object[] { input });
        } catch (InvocationTargetException e) {
            throw new TransportException(e.getTargetException() instanceof Exception
                ? (Exception) e.getTargetException()
                : e);
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    /**
     * Reads a message of a specified type from an input stream.
     *
     * @param input
     *            stream to read from. <code>null</code> can not be provided.
     * @param type
     *            type of a message to reade. <code>null</code> can not be
     *            provided.
     * @return message read from a stream.
     * @throws TransportException
     *             if cannot read message of a specified type from an
     *             input stream.
     */
    public static Message readFrom(SshReader input, Class type) throws TransportException {
        try {
            return (Message) type.getMethod(readMethodName, readParamTypes).invoke(null, new Object[] { input });
        } catch (InvocationTargetException e) {
            throw new TransportException(e.getTargetException() instanceof Exception
                ? (Exception) e.getTargetException()
                : e);
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    protected Message(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void writeTo(OutputStream output) throws IOException {
        Checks.notNull(output);

        SshByte.writeIntTo(type, output);
    }

    public void writeTo(SshWriter output) throws IOException {
        Checks.notNull(output);

        output.writeByte(type);
    }
}
