/*
 * Checks ByteSizeFormatter's human-readable sizes and rates in two locales, and its choice of
 * display unit, including that a displayed value times its unit's byte count gives back the
 * original size.
 */
package com.dalralin.backup.server.web.converter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ByteSizeFormatterTest {

    @Test
    void friendlyStrings() {
        assertEquals("", ByteSizeFormatter.getFriendlyString(null, Locale.US));
        assertEquals("1,023 B", ByteSizeFormatter.getFriendlyString(1023L, Locale.US));
        // 1536 / 1024 = 1.5, so units step by 1024; the locale picks only the decimal separator.
        assertEquals("1.5 KB", ByteSizeFormatter.getFriendlyString(1536L, Locale.US));
        assertEquals("1,5 KB", ByteSizeFormatter.getFriendlyString(1536L, Locale.GERMANY));
        assertEquals("5 GB", ByteSizeFormatter.getFriendlyString(5.0 * (1L << 30), Locale.US));
        assertEquals("-2 MB", ByteSizeFormatter.getFriendlyString(-2L * (1L << 20), Locale.US));
        // 3,493,000 / 1,048,576 ≈ 3.331, which is shown with two decimals.
        assertEquals("3.33 MB/s", ByteSizeFormatter.getFriendlyPerSecondString(3493000L, Locale.US));
    }

    @Test
    void displayUnitsRoundTrip() {
        // 1.5 × 2^40 bytes must pick terabytes and display as 1.5.
        Double quota = 1.5 * (1L << 40);
        ByteUnit unit = ByteSizeFormatter.getDisplayUnit(quota);
        assertEquals(ByteUnit.TERABYTES, unit);
        assertEquals(1.5, ByteSizeFormatter.getDisplayBytes(quota));
        assertEquals(quota, ByteSizeFormatter.getDisplayBytes(quota) * unit.getNumberOfBytes().longValue());
        assertEquals(ByteUnit.BYTES, ByteSizeFormatter.getDisplayUnit(0.0));
        assertEquals(ByteUnit.MEGABYTES, ByteUnit.fromLabel("mb"));
        assertThrows(IllegalArgumentException.class, () -> ByteUnit.fromLabel("XB"));
    }
}
