/*
 * Unit test that a command which cannot start, run with output capture on, returns an error code
 * and leaves System.out and System.err as they were.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Commands run with the cco option.
 */
class UtilsTest {

    @Test
    void aCommandThatCannotStartGivesTheConsoleBack() throws Exception {
        // The capture flag is a private static field, so reflection sets it.
        Field capture = Utils.class.getDeclaredField("captureCommandOutput");
        capture.setAccessible(true);
        PrintStream out = System.out;
        PrintStream err = System.err;
        capture.set(null, true);
        try {
            // The command name is meant to be missing from the path; the test expects this exact
            // return code.
            assertEquals(1018101, Utils.runACommand("threadopt-no-such-command", new ArrayList<>()));
            assertSame(out, System.out);
            assertSame(err, System.err);
        } finally {
            // The streams and the flag are put back even if an assertion fails, so later tests
            // keep the console.
            System.setOut(out);
            System.setErr(err);
            capture.set(null, false);
        }
    }
}
