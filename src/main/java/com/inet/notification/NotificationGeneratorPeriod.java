package com.inet.notification;

import com.inet.annotations.InternalApi;

/**
 * A generator of notifications that runs in periods. A user gets a notification of a generator only once per period.
 */
@InternalApi
public interface NotificationGeneratorPeriod {

    /**
     * Get the key of the current period, which should be unique among the other periods.
     *
     * @return the key of the period
     */
    String getPeriodKey();
}
