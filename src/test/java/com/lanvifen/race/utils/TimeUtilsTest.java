/*
 * Checks TimeUtils' countdown text from milliseconds and its day-hour-minute text between two
 * second timestamps.
 */
package com.lanvifen.race.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The countdown and duration texts that the race challenge and the race cards show. */
public class TimeUtilsTest {

    @Test
    public void countdownTextIsMinutesAndWholeSeconds() {
        // 83456 ms is 83 whole seconds: 1 minute 23.
        assertEquals("01:23", TimeUtils.formatMinuteSecond(83456));
        assertEquals("00:05", TimeUtils.formatMinuteSecond(5050));
        assertEquals("12:00", TimeUtils.formatMinuteSecond(12 * 60 * 1000));
    }

    @Test
    public void durationBetweenSecondTimestampsDropsLeftoverSeconds() {
        // 90061 s is 1 day, 1 hour, 1 minute, 1 second; the second is dropped.
        assertEquals("1天01小时01分", TimeUtils.formatDuration("0", "90061"));
        assertEquals("00小时05分", TimeUtils.formatDuration("100", "400"));
        assertEquals("", TimeUtils.formatDuration("400", "100"));
    }
}
