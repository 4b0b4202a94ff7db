package com.lanvifen.race.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The phone numbers the login and binding screens show in their inputs. */
public class AppUtilsTest {

    @Test
    public void phoneShownThreeFourFourAndReadBackAsTheNumber() {
        String shown = AppUtils.formatPhoneNumber("13812345678");
        assertEquals("138 1234 5678", shown);
        // ComposeEditCodeView strips the spaces and checks ^1\d{10}$ before asking for a code.
        assertTrue(shown.replace(" ", "").matches("^1\\d{10}$"));
        assertEquals(shown, AppUtils.formatPhoneNumber(shown));
        assertEquals("1381234", AppUtils.formatPhoneNumber("138 1234"));
        assertEquals("", AppUtils.formatPhoneNumber(null));
    }
}
