package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * Base class of the {@link LogManager}; runs before the static initialization of the log system.
 */
@InternalApi
public class StaticInit
{
}
