package com.inet.cache;

import com.inet.annotations.InternalApi;

/**
 * How a cache keeps its entries.
 */
@InternalApi
public enum CacheStrategy
{
    /** for entries that are changed frequently */
    FrequentlyChanged
}
