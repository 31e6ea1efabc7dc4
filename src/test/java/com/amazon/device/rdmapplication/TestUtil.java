package com.amazon.device.rdmapplication;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

/** Waits, bounded, for work that the app's own HandlerThreads do for real. */
public final class TestUtil {
    private static final long TIMEOUT_MS = 30000;

    private TestUtil() {
    }

    /** Returns the first non-null answer of the check, running the main looper between tries. */
    public static <T> T waitFor(Supplier<T> check) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T value = check.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("condition not met within " + TIMEOUT_MS + " ms");
        return null;
    }
}
