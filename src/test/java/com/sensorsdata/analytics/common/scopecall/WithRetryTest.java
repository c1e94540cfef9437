/*
 * Checks that WithRetry.call, given 3 as its attempt count, runs an always-failing task exactly
 * three times and then rethrows the IOException of the last attempt.
 */
package com.sensorsdata.analytics.common.scopecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WithRetryTest {

    @Test
    public void lastFailureIsRethrownAfterAllAttempts() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        try {
            WithRetry.call(3, 1L, "always fails", () -> {
                // Numbering each failure in its message shows which attempt's exception escaped.
                throw new IOException("attempt " + attempts.incrementAndGet());
            });
            fail("expected the last failure");
        } catch (IOException e) {
            assertEquals("attempt 3", e.getMessage());
        }
        assertEquals(3, attempts.get());
    }
}
