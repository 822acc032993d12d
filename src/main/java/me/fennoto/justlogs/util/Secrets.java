package me.fennoto.justlogs.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The plugin's persisted secret — the HMAC key that hashes player IPs.
 *
 * <p>The key is generated on first start and written to a properties file, then kept. Replacing
 * it makes every stored IP hash compare unequal to anything hashed afterwards.
 */
public final class Secrets {
    /**
     * One shared generator serves both the ephemeral and the persisted keys.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private final SecretKey hmacKey;

    private Secrets(byte[] hmac) {
        this.hmacKey = new SecretKeySpec(hmac, "HmacSHA256");
    }

    /**
     * A random key for this run only; nothing is written to disk.
     */
    public static Secrets ephemeral() {
        // Hashes made with this key cannot match those from any other run.
        return new Secrets(random());
    }

    /**
     * Loads the key from the secrets file, creating it on first run.
     *
     * <p>Generated once and kept; regenerating it makes stored IP hashes stop matching.
     *
     * @param file path to {@code secrets.key}
     * @return the secrets
     * @throws IOException on any file error, or if an existing key is malformed
     */
    public static Secrets loadOrCreate(Path file) throws IOException {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }

        // A missing or blank hmac-key counts as absent, and a new key is written. Other properties
        // already in the file are loaded and kept.
        String raw = props.getProperty("hmac-key", "").strip();
        if (!raw.isEmpty()) {
            byte[] decoded;
            try {
                decoded = Base64.getDecoder().decode(raw);
            } catch (IllegalArgumentException e) {
                throw new IOException("hmac-key in secrets.key is not valid base64", e);
            }
            // 32 bytes matches the length random() generates for HmacSHA256.
            if (decoded.length != 32) {
                throw new IOException("hmac-key in secrets.key must be 32 bytes (base64)");
            }
            return new Secrets(decoded);
        }

        byte[] fresh = random();
        props.setProperty("hmac-key", Base64.getEncoder().encodeToString(fresh));

        // toAbsolutePath ensures a bare file name still has a parent directory.
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temp file sits in the target directory so the move stays on one filesystem and can
        // be atomic. Its permissions are narrowed before any key bytes are written.
        Path tmp = Files.createTempFile(parent, "secrets-", ".tmp");
        restrict(tmp);
        try (OutputStream out = Files.newOutputStream(tmp)) {
            props.store(out,
                    "JustLogs secrets - NEVER share or commit this file. Losing it makes stored IP hashes unlinkable.");
        }
        // An atomic rename means a reader sees either the old file or the complete new one, never
        // a partial write. Without atomic support, a plain replacing move is used.
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // Owner-only permissions are applied again on the final path.
        restrict(file);
        return new Secrets(fresh);
    }

    private static byte[] random() {
        byte[] b = new byte[32];
        RNG.nextBytes(b);
        return b;
    }

    private static void restrict(Path file) {
        // Failures are ignored, so a key is still created where permissions cannot be set.
        try {
            Files.setPosixFilePermissions(file,
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException | IOException ignored) {
            // Non-POSIX filesystem or no permission change possible; permissions are left as they are.
        }
    }

    /** The HMAC-SHA256 key used to hash IP addresses. */
    public SecretKey hmacKey() {
        return hmacKey;
    }

    @Override
    public String toString() {
        // Never print the key.
        return "Secrets[redacted]";
    }
}
