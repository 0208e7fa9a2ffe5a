/*
 * Loads IPv4 and IPv6 range tables into memory once, then maps a textual IP address to a
 * two-letter country code. Range bounds and the queried address are all unsigned BigIntegers, so
 * both families share one comparison path. Input that is not a literal address, or that falls in
 * no range, gives the empty string rather than an exception.
 */
package iq.sky.subscriptions;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// countries-v4.bin and countries-v6.bin hold records sorted by start: the range's first and last
// address as 4 (IPv4) or 16 (IPv6) big-endian bytes, then the country's two ASCII letters.
final class GeoCountries {
    /**
     * Each entry is {start, end, code}, stored as two BigIntegers and a String in file order. The
     * lookup's early exit depends on that order.
     */
    private final List<Object[]> v4, v6;

    GeoCountries(InputStream v4, InputStream v6) throws IOException {
        this.v4 = read(v4, 4);
        this.v6 = read(v6, 16);
    }

    /**
     * End of stream exactly at a record boundary ends the list. A stream cut off mid-record makes
     * readFully(end) or readFully(code) throw EOFException. Reusing the three buffers works
     * because BigInteger and String copy the bytes they are given. The input stream is closed in
     * every case.
     */
    private static List<Object[]> read(InputStream input, int width) throws IOException {
        List<Object[]> ranges = new ArrayList<>();
        try (DataInputStream data = new DataInputStream(input)) {
            byte[] start = new byte[width], end = new byte[width], code = new byte[2];
            while (true) {
                try { data.readFully(start); } catch (EOFException e) { return ranges; }
                data.readFully(end);
                data.readFully(code);
                ranges.add(new Object[] {new BigInteger(1, start), new BigInteger(1, end), new String(code, StandardCharsets.US_ASCII)});
            }
        }
    }

    String country(String ip) {
        byte[] address;
        try {
            // Only literal addresses reach InetAddress, so no name is ever looked up
            if (ip == null || !ip.matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])")
                    && !(ip.contains(":") && ip.matches("[0-9A-Fa-f:.]+") && new URI("http://[" + ip + "]/").getHost() != null)) return "";
            address = InetAddress.getByName(ip).getAddress();
        } catch (Exception e) {
            return "";
        }
        BigInteger number = new BigInteger(1, address);
        for (Object[] range : address.length == 4 ? v4 : v6) {
            // Ranges are sorted by start, so once a start passes the address, no later range can
            // contain it.
            if (number.compareTo((BigInteger) range[0]) < 0) break;
            if (number.compareTo((BigInteger) range[1]) <= 0) return (String) range[2];
        }
        return "";
    }
}
