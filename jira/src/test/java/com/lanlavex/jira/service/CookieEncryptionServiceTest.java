/*
 * Checks that CookieEncryptionService round-trips a value with the same key and throws
 * EncryptionException with another. With an empty or null key, one service decrypts its own
 * output, and a second service's ciphertext of the same text differs.
 */
package com.lanlavex.jira.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CookieEncryptionServiceTest {
    private static final String KEY = "a-secret-key-of-24-chars-or-more";

    @Test
    void decryptsWithTheConfiguredKeyOnly() {
        CookieEncryptionService service = new CookieEncryptionService();
        String encrypted = service.encrypt("admin;1700000000", KEY);

        assertNotEquals("admin;1700000000", encrypted);
        assertEquals("admin;1700000000", service.decrypt(encrypted, KEY));
        assertThrows(EncryptionException.class, () -> service.decrypt(encrypted, "another-key-of-24-characters!"));
    }

    @Test
    void withoutAConfiguredKeyEachServiceHasARandomKeyOfItsOwn() {
        CookieEncryptionService service = new CookieEncryptionService();
        String encrypted = service.encrypt("admin;1700000000", "");

        // The value was encrypted with "" and decrypted with null, so both are treated alike on
        // one service.
        assertEquals("admin;1700000000", service.decrypt(encrypted, null));
        assertNotEquals(encrypted, new CookieEncryptionService().encrypt("admin;1700000000", ""));
    }
}
