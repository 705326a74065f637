/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config.core.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decrypts configuration values marked encrypted="true".
 * Kept minimal on purpose: the "encryption" here is plain Base64 of the UTF-8 bytes,
 * a reversible encoding and NOT a real cipher; it only hides a value from a casual look.
 */
public class SecurityContext {

    /** Returns the clear text of a Base64-encoded value; IllegalArgumentException if it is not Base64. */
    public String decrypt(String encrypted) {
        byte[] bytes = Base64.getDecoder().decode(encrypted.trim());
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
