package me.fennoto.justlogs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IpHmacTest {

    @Test
    void normalizeGivesOneTextFormPerAddress() {
        // IPv4 as it comes, only trimmed.
        assertEquals("203.0.113.7", IpHmac.normalizeIp(" 203.0.113.7 "));
        // IPv6: lower case, leading zeros dropped, the longest zero run compressed (the first on a tie,
        // a single zero group never).
        assertEquals("2001:db8::1", IpHmac.normalizeIp("2001:0DB8:0000:0000:0000:0000:0000:0001"));
        assertEquals("2001:db8::1:0:0:1", IpHmac.normalizeIp("2001:db8:0:0:1:0:0:1"));
        assertEquals("2001:db8:0:1:1:1:1:1", IpHmac.normalizeIp("2001:db8::1:1:1:1:1"));
        assertEquals("1::", IpHmac.normalizeIp("1:0:0:0:0:0:0:0"));
        assertEquals("::", IpHmac.normalizeIp("0:0:0:0:0:0:0:0"));
        assertEquals("::1", IpHmac.normalizeIp("[0:0:0:0:0:0:0:1]"));
        // IPv4-mapped IPv6 as IPv4, zone ids dropped.
        assertEquals("198.51.100.9", IpHmac.normalizeIp("::FFFF:198.51.100.9"));
        assertEquals("198.51.100.9", IpHmac.normalizeIp("0:0:0:0:0:ffff:c633:6409"));
        assertEquals("fe80::1", IpHmac.normalizeIp("FE80:0:0:0:0:0:0:1%eth0"));
        // Not an address: trimmed and lower-cased only.
        assertEquals("not:an:address!", IpHmac.normalizeIp(" Not:An:Address! "));
    }
}
