/*
 * Maps a failed request to a more specific exception when the response is a status packet with
 * code 2 or 3. Otherwise it returns the given RequestException unchanged, so callers can always
 * throw the result.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.sftp.packets.SshFxpStatus;

/**
 * Turns an error status of a request into the matching exception.
 */
public final class SftpExceptionFactory {

    private static final int SSH_FX_NO_SUCH_FILE = 2;
    private static final int SSH_FX_PERMISSION_DENIED = 3;

    private SftpExceptionFactory() {
    }

    public static SftpException getException(RequestException e, String path) {
        SftpPacket response = e.getResponse();
        // Any other status code, or a response that is not a status packet, falls through to
        // returning e itself.
        if (response instanceof SshFxpStatus) {
            switch (((SshFxpStatus) response).getCode()) {
                case SSH_FX_NO_SUCH_FILE:
                    return new SftpFileNotFoundException(path);
                case SSH_FX_PERMISSION_DENIED:
                    return new SftpPermissionDeniedException(path);
                default:
                    break;
            }
        }
        return e;
    }
}
