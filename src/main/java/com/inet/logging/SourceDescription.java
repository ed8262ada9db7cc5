package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * Describes the source of a log message. It is created by a {@link SourceFactory}.
 */
@InternalApi
public class SourceDescription
{
}
