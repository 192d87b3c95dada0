/*
 * Derives the AES key and IV from the SHA-256 digest of a constant seed; the digest is computed
 * once per instance.
 */
package it.obveza.axawebdroid.common.preferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES key and IV of the preference store. Both are derived from a fixed seed, so every start of
 * the app reads what an earlier one wrote.
 */
public class EncryptionKeys {

    private static final String SEED = "it.obveza.axawebdroid.preferences";

    private final byte[] digest;

    public EncryptionKeys() {
        try {
            // The 32-byte digest splits in two: its first 16 bytes are a 128-bit AES key and its
            // last 16 bytes the IV. Changing the seed makes every value written before it
            // undecryptable, and decrypt then throws.
            digest = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    public SecretKeySpec getKey() {
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public IvParameterSpec getIv() {
        return new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
    }
}
