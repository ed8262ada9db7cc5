package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class helps counting events per interval. It counts every time
 * {@link #increment()} is called and provides the count of the last interval
 * with {@link #getCount()}. All operations are thread safe and lock only
 * while the buckets are rolled or the count is read.
 *
 */
@InternalApi
public class FrequencyCounter {

    private final long      intervalMillis;

    private final int[]     buckets;

    /**
     * Events since the last roll, added without a lock and moved into the buckets when the window
     * rolls.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();

    private long            windowStart;

    private int             total;

    /**
     * Create a counter for the given interval.
     *
     * @param interval the interval to count in
     * @param unit the interval time unit
     */
    public FrequencyCounter(long interval, TimeUnit unit) {
        this( interval, unit, 16 );
    }

    /**
     * Create a counter for the given interval.
     *
     * @param interval the interval to count in
     * @param unit the interval time unit
     * @param precision the precision of buckets to store for the internval.
     *            Higher precision counts the last interval more precise but
     *            requires more memory and calculation load
     */
    public FrequencyCounter(long interval, TimeUnit unit, int precision) {
        intervalMillis = unit.toMillis( interval );
        if( intervalMillis <= 0 ) {
            throw new IllegalArgumentException( "Interval mus be a positive value:" + interval );
        }
        buckets = new int[precision];
        // The window starts a full interval in the past, so the first check compares against the
        // current time.
        windowStart = now() - intervalMillis;
    }

    /**
     * Increment the counter by one event
     */
    public void increment() {
        updateBuckets( now() );
        pendingCount.incrementAndGet();
    }

    /**
     * The providing the count of events in the last interval.
     *
     * @return the count of events in the last interval
     */
    public int getCount() {
        long now = now();
        updateBuckets( now );
        synchronized( buckets ) {
            // Time the current interval has run past the end of the window, always under one bucket
            // width after rolling.
            now -= (windowStart + intervalMillis);
            // round down outdated data
            double outdatedRatio = now * buckets.length;
            outdatedRatio = outdatedRatio / intervalMillis;
            // Estimates how much of the oldest bucket has aged out, e.g. 16 buckets over 16 s, 500 ms
            // past: half of bucket 0 is dropped.
            int outdated = (int)(buckets[0] * outdatedRatio);
            return total + pendingCount.get() - outdated;
        }
    }

    /**
     * Update the buckets, move expired data out of the window and roll the
     * window if needed.
     * 
     * @param now the current time
     */
    private void updateBuckets(long now) {
        // Checked once without the lock and again inside it, so only one thread rolls and others
        // skip the lock.
        if( now - windowStart - intervalMillis > (intervalMillis / buckets.length) ) {
            synchronized( buckets ) {
                // Bucket width; integer division, so an interval shorter than the precision gives
                // 0 and a roll on every millisecond.
                long bucketWidth = (intervalMillis / buckets.length);
                while( now - windowStart - intervalMillis > bucketWidth ) {
                    // expired interval since last event
                    // move latest events to buckets
                    int lastIncrements = pendingCount.getAndSet( 0 );
                    // When idle the window jumps to now instead of rolling bucket by bucket; stale
                    // buckets are kept, which is correct only if they are all zero.
                    if( (total | lastIncrements) == 0 ) {
                        // no last data and no event, no reason to waste time
                        windowStart = now - intervalMillis;
                        return;
                    }

                    int lastBucket = buckets.length - 1;
                    // remove last interval from total
                    total += lastIncrements - buckets[0];

                    // shift all buckets one position to the front
                    System.arraycopy( buckets, 1, buckets, 0, lastBucket );
                    // onset new events
                    buckets[lastBucket] = lastIncrements;

                    // The window moves one bucket width per loop, so a long pause rolls as many
                    // times as buckets have elapsed.
                    windowStart += bucketWidth;
                }
            }
        }
    }

    /**
     * Get the current time in ms.
     * 
     * @return the time in ms
     */
    private static long now() {
        return System.currentTimeMillis();
    }

}
