package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.index.SuggestedTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This class defines a tag in the search engine. A search tag is a field in an object which can hold values or a
 * sub-object.
 */
@InternalApi
public class SearchTag implements SuggestedTag {

    @Nonnull
    private final String tag;

    /**
     * May be null only for data types that are not String, ID or StringMap; the constructor
     * enforces this.
     */
    private SearchTokenizer tokenizer;

    @Nonnull
    private SearchDataType dataType;

    private int priority;

    @Nonnull
    private final String displayName;

    private final boolean includeInTextSearch;

    /**
     * Create a search tag with the corresponding tag name.
     *
     * @param tag the tag name
     * @param priority the priority for the word completion
     */
    public SearchTag(@Nonnull String tag, int priority) {
        // The display name defaults to the tag name, and the tag takes part in text search.
        this(tag, TextSearchTokenizer.DEFAULT, priority, tag, true);
    }

    /**
     * Constructor
     *
     * @param tag the tag name
     * @param tokenizer the tokenizer
     * @param priority the priority for the word completion
     */
    public SearchTag(@Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority) {
        this(tag, tokenizer, priority, tag, true);
    }

    /**
     * Constructor
     *
     * @param tag the tag name
     * @param tokenizer the tokenizer
     * @param priority the priority for the word completion
     * @param includeInTextSearch a flag to include it for text search alone.
     */
    public SearchTag(@Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority, boolean includeInTextSearch) {
        this(tag, tokenizer, priority, tag, includeInTextSearch);
    }

    /**
     * Constructor
     *
     * @param tag the tag name
     * @param tokenizer the tokenizer
     * @param priority is only used for word completion tags, to prioritize the given list in descending order
     * @param displayName The display name when the tag is used in suggestions
     * @param includeInTextSearch a flag to include it for text search alone.
     */
    public SearchTag(@Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority, @Nonnull String displayName,
            boolean includeInTextSearch) {
        // Tags built without an explicit data type are String tags, so these constructors require
        // a tokenizer.
        this(tag, SearchDataType.String, tokenizer, priority, displayName, includeInTextSearch);
    }

    /**
     * Constructor for column search tags
     *
     * @param tag the tag name
     * @param dataType the type of this search tag. The type will determine if a simple text suggestion will be offered,
     *            or a map.
     * @param priority is only used for word completion tags, to prioritize the given list in descending order
     * @param displayName The display name when the tag is used in suggestions
     * @param includeInTextSearch a flag to include it for text search alone.
     *
     * @see SearchDataType
     */
    public SearchTag(@Nonnull String tag, @Nonnull SearchDataType dataType, int priority, @Nonnull String displayName,
            boolean includeInTextSearch) {
        // No tokenizer is given, so this constructor is only valid for data types other than
        // String, ID and StringMap.
        this(tag, dataType, null, priority, displayName, includeInTextSearch);
    }

    /**
     * Constructor for column search tags
     *
     * @param tag the tag name
     * @param dataType the type of this search tag. The type will determine if a simple text suggestion will be offered,
     *            or a map.
     * @param tokenizer a {@link SearchTokenizer} or null if there is no text search will performed on this field
     * @param priority is only used for word completion tags, to prioritize the given list in descending order
     * @param displayName The display name when the tag is used in suggestions
     * @param includeInTextSearch a flag to include it for text search alone.
     *
     * @see SearchDataType
     */
    public SearchTag(@Nonnull String tag, @Nonnull SearchDataType dataType, SearchTokenizer tokenizer, int priority, @Nonnull String displayName,
            boolean includeInTextSearch) {
        super();
        this.tag = tag;
        this.displayName = displayName;
        this.priority = priority;
        this.includeInTextSearch = includeInTextSearch;
        this.tokenizer = tokenizer;
        this.dataType = dataType;
        // String, ID and StringMap values are tokenized, so these types fail early without a
        // tokenizer.
        switch (dataType) {
            case String:
            case ID:
            case StringMap:
                Objects.requireNonNull(tokenizer, "tokenizer can't be null");
                break;
            default:
                break;
        }
    }

    /**
     * The tag of this search tag
     *
     * @return the tag name
     */
    @Nonnull
    public final String getTag() {
        return tag;
    }

    /**
     * Get tokenizer of this SearchTag
     *
     * @return the tokenizer
     */
    public final SearchTokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * Get the data type of this tag.
     *
     * @return the data type, default String.
     */
    @Nonnull
    public final SearchDataType getDataType() {
        return dataType;
    }

    /**
     * Returns a reference to the <code>Map</code> implementation that stores
     * the mappings.
     *
     * @return the map data, empty by default
     */
    @Nonnull
    public Map<? extends Comparable<?>, String> getMapData() {
        // Always empty here; map-typed tags must override this, or every map lookup gives no text.
        return Collections.EMPTY_MAP;
    }

    /**
     * Get the priority of this SearchTag. For usage see the constructor.
     *
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Get the display name that should be shown in the search input.
     *
     * @return the displayname
     */
    @Override
    @Nonnull
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get the display text for a value of this tag. For map types the value is mapped via the map data.
     *
     * @param value the value, can be null
     * @return the display text, empty for null
     */
    @Nonnull
    public String getDisplayValue(Object value) {
        if (value == null) {
            return "";
        }
        switch (dataType) {
            case StringMap:
                Map map = getMapData();
                // Splits the value into tokens and maps each one. Tokens without an entry are
                // dropped, so the value "a b" with only "a" mapped to "X" gives "X".
                return tokenizer.tokens(value, SearchTokenizer.SEARCH).stream().map(t -> (String)map.get(t)).filter(Objects::nonNull).collect(Collectors.joining(", "));
            case IntegerMap:
                // A key without an entry gives an empty string, not the raw value.
                return getMapData().getOrDefault(value, "");
            default:
                break;
        }
        return value.toString();
    }

    /**
     * check if this SearchTag should be included in text search. Normally all SearchTags should return true.
     *
     * @return true to include in text search
     */
    @Override
    public boolean isSuggestedTag() {
        return includeInTextSearch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses only the tag name, so tags with the same name but a different type or
        // tokenizer are equal. Subclasses are equal to the base class as well.
        if (!(o instanceof SearchTag)) {
            return false;
        }
        return tag.equals(((SearchTag)o).tag);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
