package com.inet.logging;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;

/**
 * The messages of the event logs of the system.
 */
@InternalApi
public class SystemEventLog
{

    /**
     * The translations of the event log messages, keys "eventlog.&lt;event&gt;".
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.logging.i18n.EventLog", SystemEventLog.class );
}
