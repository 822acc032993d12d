package me.fennoto.justlogs.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Keyed hashes of player IP addresses, so sessions can be matched by address without storing it.
 */
public final class IpHmac {

    private IpHmac() {
    }

    /**
     * One text form per address: lower case, IPv6 compressed (longest zero run as "::"), an
     * IPv4-mapped IPv6 address as plain IPv4, and no zone id. Text that is not an address comes back
     * stripped and lower-cased.
     *
     * @param ip address text, e.g. from {@code InetAddress.getHostAddress()}
     * @return the normalized address
     */
    public static String normalizeIp(String ip) {
        String s = ip.strip().toLowerCase(Locale.ROOT);
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        int zone = s.indexOf('%');
        if (zone >= 0) {
            s = s.substring(0, zone);
        }
        // IPv4 text is already in its one form, as getHostAddress writes it.
        if (s.indexOf(':') < 0) {
            return s;
        }
        try {
            // In brackets the text can only be read as an IPv6 literal, so this never asks DNS.
            InetAddress address = InetAddress.getByName("[" + s + "]");
            // An IPv4-mapped address (::ffff:1.2.3.4) already comes back as IPv4.
            return address instanceof Inet4Address ? address.getHostAddress() : compress(address.getAddress());
        } catch (UnknownHostException e) {
            return s;
        }
    }

    /**
     * HMAC-SHA256 of the normalized address in base64url without padding: 43 characters, the
     * width of the ip_hash columns.
     *
     * @param key the HMAC key from {@link Secrets#hmacKey()}
     * @param ip  address text, normalized here first
     * @return the hash
     */
    public static String hashIp(SecretKey key, String ip) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            byte[] digest = mac.doFinal(normalizeIp(ip).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            // Every Java runtime ships HmacSHA256, and Secrets always builds a key for it.
            throw new IllegalStateException(e);
        }
    }

    /** The 16 bytes as eight hex groups without leading zeros, the longest run of two or more zero groups as "::". */
    private static String compress(byte[] bytes) {
        int[] groups = new int[8];
        for (int i = 0; i < 8; i++) {
            groups[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);
        }
        // On a tie the first run is compressed.
        int bestStart = -1;
        int bestLength = 1;
        for (int i = 0; i < 8; ) {
            int j = i;
            while (j < 8 && groups[j] == 0) {
                j++;
            }
            if (j - i > bestLength) {
                bestStart = i;
                bestLength = j - i;
            }
            i = j == i ? i + 1 : j;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                out.append("::");
                i += bestLength - 1;
                continue;
            }
            if (out.length() > 0 && out.charAt(out.length() - 1) != ':') {
                out.append(':');
            }
            out.append(Integer.toHexString(groups[i]));
        }
        return out.toString();
    }
}
