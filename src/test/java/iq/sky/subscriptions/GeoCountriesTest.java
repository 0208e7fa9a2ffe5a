/*
 * Reads the real country asset tables and probes addresses on either side of one IQ range boundary
 * per family. Strings that are not address literals, including a host name and an empty string,
 * must all give the empty string.
 */
package iq.sky.subscriptions;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;

import org.junit.Test;

public class GeoCountriesTest {
    @Test public void findsTheRangeOfEachFamilyAndNothingElse() throws Exception {
        var countries = new GeoCountries(new FileInputStream("src/main/assets/countries-v4.bin"), new FileInputStream("src/main/assets/countries-v6.bin"));
        assertEquals("IQ", countries.country("37.239.255.255"));
        assertEquals("", countries.country("37.240.0.0"));
        assertEquals("IQ", countries.country("2a0c:5c81::1"));
        assertEquals("", countries.country("2a0c:5c88::"));
        for (String bad : new String[] {"256.1.1.1", "1.2.3", "panel.example", "1::2::3", ""}) assertEquals(bad, "", countries.country(bad));
    }
}
