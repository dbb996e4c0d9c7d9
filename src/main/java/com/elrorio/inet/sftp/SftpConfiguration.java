package com.elrorio.inet.sftp;

/**
 * Settings of an SFTP client. Override {@link #createLogger()} to follow
 * the packets a client sends and receives.
 */
public class SftpConfiguration {

    /**
     * A single shared instance with no state; every client that keeps the default gets this same
     * logger.
     */
    private static final SftpLogger NO_LOGGER = new SftpLogger() {
        public void started() {
        }

        public void closed() {
        }

        public void packetSent(SftpPacket packet) {
        }

        public void packetReceived(SftpPacket packet) {
        }

        public void error(String message, Exception e) {
        }
    };

    /**
     * Creates the logger of a client; the default logs nothing.
     *
     * @return logger
     */
    public SftpLogger createLogger() {
        // Overrides may return a new logger for each client; the default always returns the shared
        // no-op logger.
        return NO_LOGGER;
    }

    /**
     * Receives the events of an SFTP client.
     */
    public interface SftpLogger {

        void started();

        void closed();

        void packetSent(SftpPacket packet);

        void packetReceived(SftpPacket packet);

        void error(String message, Exception e);
    }
}
