package com.dalralin.backup.server.web.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConvertersTest {

    @Test
    void isZeroAndMillisecondsShown() {
        IsZeroBooleanConverter isZero = new IsZeroBooleanConverter();
        // Both int and long arguments are accepted.
        assertEquals(true, isZero.coerceToUi(0, null));
        assertEquals(false, isZero.coerceToUi(3L, null));

        // the milliseconds of a time under a minute are three decimals of its seconds
        assertEquals("5.050s", EllapsedTimeConverterMillis.getFriendlyString(5050L));
        // Trailing zeros are kept: always three decimals.
        assertEquals("5.500s", EllapsedTimeConverterMillis.getFriendlyString(5500L));
    }
}
