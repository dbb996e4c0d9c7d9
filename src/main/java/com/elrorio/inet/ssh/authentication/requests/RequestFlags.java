package com.elrorio.inet.ssh.authentication.requests;

class RequestFlags {

    private RequestFlags() {
    }

    /**
     * Tells a keyboard-interactive request to go on reading the server's
     * answers after a response has been sent.
     */
    static boolean shouldContinue() {
        // Every call returns true.
        return true;
    }

}
