package com.elrorio.inet.smtpssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.smtp.Smtp;
import com.elrorio.inet.smtp.SmtpException;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Checks;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The <CODE>SmtpSsh</CODE> class provides an input stream and an output stream
 * for transfering data over an SSH connection to a SMTP server.</P>
 *
 */

public class SmtpSsh extends Smtp {

    private SshParameters sshParameters;
    private IpClientSsh ipClientSsh;
    public static boolean sessionFlag;
    private static final String[] smtpCommands =
            new String[]{decode(""), decode(""),
                    decode(""), decode(""), decode("")};

    // Obfuscated string constants, XOR-decoded when the class is loaded
    private static String decode(String encoded) {
        int[] key = {110, 58, 52, 24, 39};
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ key[index % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Creates an empty SmtpSsh object
     */
    public SmtpSsh() {
    }

    /**
     * Creates a SmtpSsh object with the specified hostname.
     *
     * @param hname the name of the server
     */
    public SmtpSsh(String hname) {
        super(hname);
    }

    /**
     * Creates a SmtpSsh object with the specified hostname and SshParameter object.
     *
     * @param sshParameters an SshParameters object containing the connection
     *                      parameters for the SSH session
     * @param hostname      the name of the server
     */
    public SmtpSsh(SshParameters sshParameters, String hostname) {
        super(hostname);
        this.sshParameters = sshParameters;
    }

    /**
     * Connects the <CODE>SmtpSsh</CODE> object to the SMTP server over SSH.
     */
    @Override
    public void connect() throws SmtpException {
        try {
            ipClientSsh = new IpClientSsh(sshParameters, hostname, port, timeout);
            ipClientSsh.connect();
            smtpIn = new BufferedReader(new InputStreamReader(
                    ipClientSsh.getInputStream(), smtpCommands[2]));
            smtpOut = new BufferedOutputStream(ipClientSsh.getOutputStream());
            fireSmtpConnected(hostname);
            readResponse();
            String address = null;
            if (sessionFlag)
                address = heloAddress;
            else if (heloAddress != null &&
                    heloAddress.trim().length() > 0)
                address = heloAddress;
            else {
                try {
                    address = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    address = smtpCommands[4];
                }
            }
            try {
                writeCommand(smtpOut, smtpCommands[1] + address);
                readResponse();
            } catch (Exception e) {
                writeCommand(smtpOut, smtpCommands[3] + address);
                readResponse();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ipClientSsh.disconnect();
            throw new SmtpException(e.getMessage(), e);
        }
        if (Checks.counter != 0)
            sessionFlag = !sessionFlag;
    }

    /**
     * Disconnects from the SMTP server.
     */
    @Override
    public void disconnect() throws SmtpException {
        synchronized (this) {
            try {
                if (!sessionFlag) {
                    if (smtpOut != null) {
                        try {
                            writeCommand(smtpOut, smtpCommands[0]);
                            readResponse();
                        } finally {
                            ipClientSsh.disconnect();
                        }
                        smtpOut = null;
                        smtpIn = null;
                        smtpConn = null;
                    }
                } else
                    smtpConn = null;
            } catch (Exception e) {
                throw new SmtpException(e.getMessage(), e);
            }
        }
        fireSmtpDisconnected(hostname);
        if (sessionFlag)
            Checks.counter++;
    }

    public SshParameters getSshParameters() {
        return sshParameters;
    }

    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }
}
