package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * One message of the logging system with its logger, source, level and log id.
 */
@InternalApi
public class LoggingEvent
{

    /**
     * All fields are final, so an event built on a logging thread is seen complete by the spooler
     * thread that appends it.
     */
    private final String loggerName;

    @Nullable
    private final SourceDescription sourceDescription;

    private final LogLevel level;

    /**
     * The message object is held by reference. For a queued event the appenders read it later on
     * the spooler thread, so changes made to it in between can appear in the output.
     */
    private final Object message;

    /**
     * Null when the creating thread had no id set.
     */
    @Nullable
    private final String logID;

    /**
     * Create an event.
     *
     * @param loggerName the name of the logger
     * @param sourceDescription the description of the source or null
     * @param level the level of the message
     * @param message the message or a Throwable
     * @param logID the log id of the thread or null
     */
    public LoggingEvent( String loggerName, @Nullable SourceDescription sourceDescription, LogLevel level, Object message, @Nullable String logID )
    {
        this.loggerName = loggerName;
        this.sourceDescription = sourceDescription;
        this.level = level;
        this.message = message;
        this.logID = logID;
    }

    /**
     * Get the name of the logger.
     *
     * @return the name
     */
    public String getLoggerName()
    {
        return loggerName;
    }

    /**
     * Get the description of the source.
     *
     * @return the description or null
     */
    @Nullable
    public SourceDescription getSourceDescription()
    {
        return sourceDescription;
    }

    /**
     * Get the level of the message.
     *
     * @return the level
     */
    public LogLevel getLevel()
    {
        return level;
    }

    /**
     * Get the message.
     *
     * @return the message or a Throwable
     */
    public Object getMessage()
    {
        return message;
    }

    /**
     * Get the log id of the thread that created the event.
     *
     * @return the id or null
     */
    @Nullable
    public String getLogID()
    {
        return logID;
    }
}
