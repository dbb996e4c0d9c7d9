/*
 * Checks that building the Ftp facade from a host, user name and password throws a
 * RuntimeException.
 */
package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FtpTest {

    @Test
    void facadeRefusesWithoutALicence() {
        assertThrows(RuntimeException.class, () -> new Ftp("127.0.0.1", "user", "secret"));
    }
}
