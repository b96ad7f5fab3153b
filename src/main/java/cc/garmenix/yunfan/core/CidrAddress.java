/*
 * A mutable pair of dotted address text and prefix length, with a parser for slash notation, a
 * conversion of the dotted text to a number and formatting back to slash notation. Values are
 * stored as given, without range checks.
 */
package cc.garmenix.yunfan.core;

import java.util.Locale;

/**
 * An IPv4 network in CIDR form: an address and the length of its prefix.
 */
public class CidrAddress {
    public String address;
    public int prefixLength;

    public CidrAddress(String address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    /**
     * Parses "a.b.c.d/n"; an address without a prefix is a single host (/32).
     */
    public CidrAddress(String cidr) {
        String[] parts = cidr.trim().split("/");
        this.address = parts[0];
        this.prefixLength = parts.length > 1 ? Integer.parseInt(parts[1]) : 32;
    }

    public long toLong() {
        long value = 0;
        for (String octet : address.split("\\.")) {
            value = (value << 8) + Long.parseLong(octet);
        }
        return value;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s/%d", address, prefixLength);
    }
}
