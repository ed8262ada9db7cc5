/*
 * Checks that FrequencyCounter counts only the events within its interval and rejects an interval
 * of zero.
 */
package com.inet.shared.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Counting events within the time window.
 */
public class FrequencyCounterTest {

    @Test
    public void countsEventsOfTheLastIntervalOnly() throws InterruptedException {
        // The interval is 200 ms, and the five increments in quick succession all fall within it.
        FrequencyCounter counter = new FrequencyCounter( 200, TimeUnit.MILLISECONDS, 4 );
        assertEquals( 0, counter.getCount() );
        for( int i = 0; i < 5; i++ ) {
            counter.increment();
        }
        assertEquals( 5, counter.getCount() );
        // 500 ms is more than twice the interval, so all earlier events have dropped out and the
        // next increment counts again from one.
        Thread.sleep( 500 );
        assertEquals( 0, counter.getCount() );
        counter.increment();
        assertEquals( 1, counter.getCount() );
    }

    @Test
    public void rejectsAnEmptyInterval() {
        assertThrows( IllegalArgumentException.class, () -> new FrequencyCounter( 0, TimeUnit.SECONDS ) );
    }
}
