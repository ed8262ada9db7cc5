package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * Counts CPU and memory traces that are added to the header data of the log output.
 */
@InternalApi
public class TraceCounter
{
}
