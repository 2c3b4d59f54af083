/*
 * Calls the option value converters of the CommandLineOptions singleton directly and checks both
 * the returned value and whether an error was recorded for the option text given as the first
 * argument. Errors are read by reflection from the private list _processedOptionsWithErrors. The
 * singleton keeps its errors across calls and tests, so every check uses its own option text to
 * keep one check's error apart from another's.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The option value conversions and the errors they record.
 */
class CommandLineOptionsTest {

    /**
     * One shared instance for all tests, whose error list only grows.
     */
    private final CommandLineOptions options = CommandLineOptions.getInstance();

    @SuppressWarnings("unchecked")
    private static boolean hasError(String option) throws Exception {
        // Reading the private field by name ties this helper to that field; renaming it makes
        // every error check fail.
        Field errors = CommandLineOptions.class.getDeclaredField("_processedOptionsWithErrors");
        errors.setAccessible(true);
        // True when any recorded error's option equals the given text exactly.
        return ((List<Error>) errors.get(CommandLineOptions.getInstance())).stream().anyMatch(e -> e.getOption().equals(option));
    }

    @Test
    void booleansAcceptOnlyTheLowerCaseSpellings() throws Exception {
        // Only the lower-case spellings t and true give true, and f and false give false, all
        // without an error.
        assertTrue(options.checkBooleanValue("b=t", "t") && options.checkBooleanValue("b=true", "true"));
        assertFalse(options.checkBooleanValue("b=f", "f") || options.checkBooleanValue("b=false", "false"));
        assertFalse(hasError("b=t") || hasError("b=true") || hasError("b=f") || hasError("b=false"));
        // An upper-case or empty value also gives false, so only the recorded error tells it apart
        // from a valid false.
        assertFalse(options.checkBooleanValue("b=TRUE", "TRUE"));
        assertFalse(options.checkBooleanValue("b=", ""));
        assertTrue(hasError("b=TRUE") && hasError("b="));
    }

    @Test
    void dateIsTheDelayFromNowAndNeverInThePast() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        // Formatting drops the milliseconds and time passes before parsing, so the delay comes out
        // just under 3600000; the check allows two seconds of slack.
        long inAnHour = options.dateAndTimeToMilliseconds("d=future", format.format(new Date(System.currentTimeMillis() + 3600000)));
        assertTrue(inAnHour > 3598000 && inAnHour <= 3600000, String.valueOf(inAnHour));
        assertFalse(hasError("d=future"));
        // A past date, a date with no time part and free text each give 0 and record an error.
        assertEquals(0, options.dateAndTimeToMilliseconds("d=past", "2020-01-01-00:00:00"));
        assertEquals(0, options.dateAndTimeToMilliseconds("d=short", "2020-01-01"));
        assertEquals(0, options.dateAndTimeToMilliseconds("d=text", "the first of april"));
        assertTrue(hasError("d=past") && hasError("d=short") && hasError("d=text"));
    }

    @Test
    void hoursMinutesSecondsAreADuration() throws Exception {
        // 1 h + 30 min + 5 s = 3600000 + 1800000 + 5000 = 5405000 ms, and a one-digit hour is read
        // the same way.
        assertEquals(5405000, options.hoursMinutesSecondsToMilliseconds("h=two", "01:30:05"));
        assertEquals(5405000, options.hoursMinutesSecondsToMilliseconds("h=one", "1:30:05"));
        assertFalse(hasError("h=two") || hasError("h=one"));
        // Two fields instead of three, or non-numbers, give 0 and an error.
        assertEquals(0, options.hoursMinutesSecondsToMilliseconds("h=short", "1:30"));
        assertEquals(0, options.hoursMinutesSecondsToMilliseconds("h=text", "aa:bb:cc"));
        assertTrue(hasError("h=short") && hasError("h=text"));
    }

    @Test
    void secondsAreRoundedToMillisecondsWithinRange() throws Exception {
        // 1.5 s is 1500 ms, while 0.0004 s is 0.4 ms and rounds to 0 without an error, so a result
        // of 0 alone does not mean failure.
        assertEquals(1500, options.stringFloatInSecondsToMilliseconds("s=frac", "1.5"));
        assertEquals(0, options.stringFloatInSecondsToMilliseconds("s=tiny", "0.0004"));
        assertFalse(hasError("s=frac") || hasError("s=tiny"));
        // A negative value, 4e9 seconds (beyond the accepted range) and non-numeric text each give
        // 0 and record an error.
        assertEquals(0, options.stringFloatInSecondsToMilliseconds("s=neg", "-1"));
        assertEquals(0, options.stringFloatInSecondsToMilliseconds("s=huge", "4e9"));
        assertEquals(0, options.stringFloatInSecondsToMilliseconds("s=text", "abc"));
        assertTrue(hasError("s=neg") && hasError("s=huge") && hasError("s=text"));
    }
}
