package com.inet.notification;

import com.inet.annotations.InternalApi;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * Special NotificationGenerator for Generators that are supposed to be triggered in certain timed intervals. The timed
 * period key of a generator is set with {@link #setTimedPeriodKey(String)}.
 */
@InternalApi
public interface TimedGenerator extends NotificationGeneratorPeriod
{

  /**
   * class that holds the timed period key of the generator
   */
  class Storage
  {
    /**
     * Weak keys let a generator be collected once unused; WeakHashMap is not synchronized and
     * compares keys with equals and hashCode.
     */
    private static final Map<TimedGenerator, String> periodKeys = new WeakHashMap<>();
  }

  /**
   * Returns the times of the next generator run.
   *
   * @return for this generator an object describing the next start- and endtime to schedule the generator run, or
   *         {@code null}
   */
  @Nullable
  Times getNextTimes();

  /**
   * @see NotificationGeneratorPeriod#getPeriodKey()
   */
  @Override
  default String getPeriodKey()
  {
    // Null until setTimedPeriodKey has been called for this instance.
    return Storage.periodKeys.get( this );
  }

  /**
   * Set the period key of the generator which should be unique among other periods.
   *
   * @param timedPeriodKey the period key of this generator
   */
  default void setTimedPeriodKey( String timedPeriodKey )
  {
    Storage.periodKeys.put( this, timedPeriodKey );
  }

}
