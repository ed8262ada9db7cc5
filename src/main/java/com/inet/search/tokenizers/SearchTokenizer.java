package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A tokenizer that splits the value into tokens used for search or indexing.
 */
@InternalApi
public interface SearchTokenizer {

    /**
     * Bit flag for the split-at-every-delimiter tokens; callers test it with a bitwise AND, so the
     * values must stay distinct bits.
     */
    public final static int SEARCH = 0x01;
    public final static int BOOSTING = 0x02;
    /**
     * Both bits set, so an INDEXING request yields the delimiter-split tokens and the trimmed full
     * word.
     */
    public final static int INDEXING = 0x03; // (SEARCH | BOOSTING)

    @Deprecated
    public final static int BOTH = 0x03; // (SEARCH | BOOSTING)

    /**
     * Query tokens from a value.
     *
     * @param value the value. Could be any kind of object
     * @param type SEARCH or INDEXING
     * @return A set of tokens to match
     */
    @Nonnull
    public Set<String> tokens(@Nullable Object value,
                              int type);

}
