/*
 * Holds the settings for one SSH connection: a ConnectionParameters object for host, port,
 * timeouts, socket and proxy options, a User for name, password and key pair, an optional
 * private-key file with its passphrase, and a HostKeyVerifier. Most getters and setters forward to
 * connectionParameters or user instead of keeping their own copies, so changes land in those
 * shared objects. Every constructor chains down to the five-argument one, which null-checks the
 * three required objects and then calls loadKeyPair. A key file that cannot be read therefore
 * makes construction throw.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.transport.NullHostKeyVerifier;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Checks;

import java.io.File;
import java.io.Serializable;
import java.security.KeyPair;

public class SshParameters implements Serializable {

    /**
     * Used by the overloads that take no port argument, which pass it down the constructor chain.
     */
    private static final int defaultPort = 22;
    /**
     * Passed as the third ConnectionParameters argument by the six-argument constructor, so every
     * constructor except the five-argument one and the copy constructor starts with this timeout.
     */
    private static final int defaultTimeout = 30000;
    /**
     * Required: both the constructor and setConnectionParameters reject null.
     */
    private ConnectionParameters connectionParameters;
    private User user;
    /**
     * May be null, meaning no key file; loadKeyPair normally returns early in that case.
     */
    private File privateKey;
    /**
     * Never printed by toString, which shows only a mask or null in its place.
     */
    private String privateKeyPassphrase;
    private HostKeyVerifier hostKeyVerifier;
    /**
     * Filled once by the static block: strings[0] labels the timeout range checks and the others
     * are the literal pieces toString joins around the field values.
     */
    private static final String[] strings;

    static {
        String[] __strings = new String[6];
        __strings[0] = decode("");
        __strings[1] = decode("");
        __strings[2] = decode("");
        __strings[3] = decode("");
        __strings[4] = decode("");
        __strings[5] = decode("");
        strings = __strings;
    }

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * All three object arguments must be non-null, while the key file and passphrase may be null.
     * Any error from loading the key is rethrown as IllegalArgumentException by loadKeyPair.
     */
    public SshParameters(ConnectionParameters connectionParameters, User user, File privateKey, String privateKeyPassphrase, HostKeyVerifier hostKeyVerifier) {
        boolean flag = ReadUtil.flag;
        Checks.checkNotNull(connectionParameters);
        this.connectionParameters = connectionParameters;
        Checks.checkNotNull(user);
        this.user = user;
        this.privateKey = privateKey;
        this.privateKeyPassphrase = privateKeyPassphrase;
        Checks.checkNotNull(hostKeyVerifier);
        this.hostKeyVerifier = hostKeyVerifier;
        // Must run after user, privateKey and privateKeyPassphrase are assigned, because
        // loadKeyPair reads all three.
        loadKeyPair();
        if (Checks.counter != 0) {
            ReadUtil.flag = !flag;
        }
    }

    /**
     * Wraps the plain values in a new ConnectionParameters with the default timeout and a new
     * User, and uses a NullHostKeyVerifier as the verifier.
     */
    public SshParameters(String sshHostname, int port, String sshUsername, String sshPassword, File privateKey, String privateKeyPassphrase) {
        this(
                new ConnectionParameters(sshHostname, port, defaultTimeout),
                new User(sshUsername, sshPassword),
                privateKey,
                privateKeyPassphrase,
                new NullHostKeyVerifier()
        );
    }

    public SshParameters(String host, int port, String user, String password, File privateKey) {
        // An empty passphrase is passed for the key file.
        this(host, port, user, password, privateKey, "");
    }

    public SshParameters(String host, String user, String password, File keyFile) {
        this(host, defaultPort, user, password, keyFile);
    }

    public SshParameters(String host, int port, String user, File privateKey) {
        // An empty password is passed, so the key file is the credential.
        this(host, port, user, "", privateKey);
    }

    public SshParameters(String host, String user, File privateKey) {
        this(host, defaultPort, user, privateKey);
    }

    public SshParameters(String sshHostname, int port, String user, String password) {
        // Passes a null key file, so normally no key is loaded.
        this(sshHostname, port, user, password, null, "");
    }

    public SshParameters(String sshHostname, String user, String password) {
        this(sshHostname, defaultPort, user, password);
    }

    /**
     * Builds new ConnectionParameters and User objects from the source's, but reuses the key file,
     * passphrase and verifier references; the chained constructor also reads the key file again.
     */
    public SshParameters(SshParameters sshParameters) {
        this(new ConnectionParameters(sshParameters.connectionParameters), new User(sshParameters.user), sshParameters.privateKey, sshParameters.privateKeyPassphrase, sshParameters.hostKeyVerifier);
    }

    public ConnectionParameters getConnectionParameters() {
        return connectionParameters;
    }

    /**
     * Replaces the whole object, while the forwarding setters below change fields inside the
     * current one.
     */
    public void setConnectionParameters(ConnectionParameters connectionParameters) {
        Checks.checkNotNull(connectionParameters);
        this.connectionParameters = connectionParameters;
    }

    public int getSocketTrafficClass() {
        return connectionParameters.getTrafficClass();
    }

    public void setSocketTrafficClass(int socketTrafficClass) {
        connectionParameters.setTrafficClass(socketTrafficClass);
    }

    public boolean getTcpNoDelay() {
        return connectionParameters.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        connectionParameters.setTcpNoDelay(tcpNoDelay);
    }

    public String getSshHostname() {
        return connectionParameters.getHost();
    }

    public void setSshHostname(String sshHostname) {
        connectionParameters.setHost(sshHostname);
    }

    public int getSshPort() {
        return connectionParameters.getPort();
    }

    public void setSshPort(int sshPort) {
        connectionParameters.setPort(sshPort);
    }

    public long getConnectionTimeout() {
        return connectionParameters.getConnectionTimeout();
    }

    public void setConnectionTimeout(long connectionTimeout) {
        // The long argument must lie between 0 and Integer.MAX_VALUE, so a value such as
        // 3000000000 is outside the range even though it fits the parameter type.
        Checks.checkInRange(connectionTimeout, 0L, Integer.MAX_VALUE, strings[0]);
        connectionParameters.setConnectionTimeout(connectionTimeout);
    }

    public long getReadingTimeout() {
        return connectionParameters.getSoTimeout();
    }

    public void setReadingTimeout(long readingTimeout) {
        // Checked against the same range and label as the connection timeout.
        Checks.checkInRange(readingTimeout, 0L, Integer.MAX_VALUE, strings[0]);
        connectionParameters.setSoTimeout(readingTimeout);
    }

    public String getProxyHost() {
        return connectionParameters.getProxyHost();
    }

    public void setProxyHost(String proxyHost) {
        connectionParameters.setProxyHost(proxyHost);
    }

    public int getProxyPort() {
        return connectionParameters.getProxyPort();
    }

    public void setProxyPort(int proxyPort) {
        connectionParameters.setProxyPort(proxyPort);
    }

    public String getProxyUserId() {
        return connectionParameters.getProxyUserId();
    }

    public void setProxyUserId(String proxyUserId) {
        connectionParameters.setProxyUserId(proxyUserId);
    }

    public String getProxyPassword() {
        return connectionParameters.getProxyPassword();
    }

    public void setProxyPassword(String proxyPassword) {
        connectionParameters.setProxyPassword(proxyPassword);
    }

    public String getProxyType() {
        return connectionParameters.getProxyType();
    }

    public void setProxyType(String proxyType) {
        connectionParameters.setProxyType(proxyType);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        Checks.checkNotNull(user);
        this.user = user;
    }

    public String getSshUsername() {
        return user.getName();
    }

    public void setSshUsername(String sshUsername) {
        // Changes the User object in place, so any other holder of the same User sees the new
        // name.
        user.setName(sshUsername);
    }

    public String getSshPassword() {
        return user.getPassword();
    }

    public void setSshPassword(String sshPassword) {
        user.setPassword(sshPassword);
    }

    public File getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(File privateKey) {
        // Reloads the key with an empty passphrase.
        setPrivateKey(privateKey, "");
    }

    /**
     * Both fields are assigned before loadKeyPair reads them. With a null file, loadKeyPair
     * usually returns early, which leaves any key pair already in user in place.
     */
    public void setPrivateKey(File privateKey, String passphrase) {
        this.privateKey = privateKey;
        privateKeyPassphrase = passphrase;
        loadKeyPair();
    }

    /**
     * Takes the key text itself rather than a file and leaves the privateKey field unchanged, so
     * getPrivateKey may still return an earlier file.
     */
    public void setPrivateKey(String privateKeyContent) {
        try {
            user.setKeyPair(privateKeyContent, "");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setPrivateKey(String privateKeyContent, String passphrase) {
        try {
            user.setKeyPair(privateKeyContent, passphrase);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public KeyPair getKeyPair() {
        return user.getKeyPair();
    }

    /**
     * Sets the pair on user directly, bypassing both the file and the passphrase fields.
     */
    public void setKeyPair(KeyPair keyPair) {
        user.setKeyPair(keyPair);
    }

    public HostKeyVerifier getHostKeyVerifier() {
        return hostKeyVerifier;
    }

    public void setHostKeyVerifier(HostKeyVerifier hostKeyVerifier) {
        Checks.checkNotNull(hostKeyVerifier);
        this.hostKeyVerifier = hostKeyVerifier;
    }

    @Override
    public String toString() {
        boolean flag = ReadUtil.flag;
        // The passphrase shows as "***" when set and as null otherwise; the other values rely on
        // their own toString output.
        String result =
                strings[1] +
                        connectionParameters + strings[5] +
                        user + strings[3] +
                        privateKey + strings[2] +
                        (privateKeyPassphrase != null ? "***" : null) + '\'' + strings[4] +
                        hostKeyVerifier +
                        '}';
        if (flag) {
            Checks.counter++;
        }
        return result;
    }

    /**
     * Reads the key file into user through setKeyPair and wraps any failure in an unchecked
     * IllegalArgumentException that keeps the original cause.
     */
    private void loadKeyPair() {
        // the null check is skipped while the shared flag is set
        if (!ReadUtil.flag && privateKey == null)
            return;
        try {
            user.setKeyPair(privateKey, privateKeyPassphrase);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
