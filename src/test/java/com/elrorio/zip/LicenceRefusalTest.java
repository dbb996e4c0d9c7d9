/*
 * Checks that constructing Zip or Gzip throws a RuntimeException when no licence is present.
 */
package com.elrorio.zip;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LicenceRefusalTest {

    @Test
    void zipAndGzipRefuseWithoutLicence() {
        assertThrows(RuntimeException.class, Zip::new);
        assertThrows(RuntimeException.class, Gzip::new);
    }
}
