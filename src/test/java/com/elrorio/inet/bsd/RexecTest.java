/*
 * Checks that the Rexec constructor throws a RuntimeException for a loopback host, a user, a
 * password and a command.
 */
package com.elrorio.inet.bsd;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RexecTest {

    @Test
    void constructorRefusesWithoutLicence() {
        assertThrows(RuntimeException.class, () -> new Rexec("127.0.0.1", "user", "pass", "ls", false));
    }
}
