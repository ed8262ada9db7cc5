package com.inet.search;

import com.inet.annotations.InternalApi;

/**
 * The data type of the values of a {@link SearchTag}. It determines how the values are indexed and searched.
 */
@InternalApi
public enum SearchDataType
{
    /**
     * Text values; they are split into tokens by the tokenizer of the tag.
     */
    String,

    /**
     * Integer values.
     */
    Integer,

    /**
     * Long values.
     */
    Long,

    /**
     * String keys that are displayed with the map data of the tag; the tokens are the keys.
     */
    StringMap,

    /**
     * Integer keys that are displayed with the map data of the tag.
     */
    IntegerMap,

    /**
     * Ids; the tokens keep their case and are matched exactly.
     */
    ID
}
