/*
 * Checks how BaseController turns a chain of causes into the localized lines shown to a user.
 */
package com.dalralin.backup.server.web;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.util.LocalizedException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class BaseControllerTest {

    @Test
    void messageChainOfLocalizedException() {
        LocalizedException top = new LocalizedException("Labels.UI.blocks-per-second", 5);
        LocalizedException middle = new LocalizedException("Unknown.key");
        IOException io = new IOException("disk full");
        io.initCause(new IllegalStateException("not shown"));
        middle.initCause(io);
        top.initCause(middle);

        // Key plus 5 formats to 5 blocks/s, the unknown key stays as given, and the IOException
        // gives its message. Nothing after it appears.
        assertEquals(Arrays.asList("5 blocks/s", "Unknown.key", "disk full"),
                BaseController.getLocalizedExceptionStrings(top, Locale.US));
        assertEquals(Arrays.asList("disk full"), BaseController.getLocalizedExceptionStrings(io, Locale.US));
        // Null gives an empty list.
        assertTrue(BaseController.getLocalizedExceptionStrings(null).isEmpty());
    }
}
