package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A value that is suggested to the user while typing a search phrase.
 */
@InternalApi
public class SuggestedValue
{
    /**
     * The kind of a suggested value.
     */
    public enum SuggestedValueType
    {
        /**
         * A value of a tag, found without a tag name in the phrase.
         */
        VALUE,

        /**
         * The name of a tag.
         */
        FIELD,

        /**
         * A value of the tag that is named in the phrase.
         */
        FIELDVALUE
    }

    /**
     * Text and type both take part in equals and hashCode. The same text as VALUE and as FIELD
     * gives two distinct suggestions.
     */
    @Nonnull
    private final String             value;

    @Nonnull
    private final SuggestedValueType type;

    /**
     * Create a new instance.
     *
     * @param value the suggested text
     * @param type the kind of the suggestion
     */
    public SuggestedValue( @Nonnull String value, @Nonnull SuggestedValueType type )
    {
        this.value = value;
        this.type = type;
    }

    /**
     * Get the suggested text.
     *
     * @return the text
     */
    @Nonnull
    public String getValue()
    {
        return value;
    }

    /**
     * Get the kind of the suggestion.
     *
     * @return the type
     */
    @Nonnull
    public SuggestedValueType getType()
    {
        return type;
    }

    /**
     * Two suggestions are equal if text and type are equal.
     *
     * @param obj the other object
     * @return true if equal
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof SuggestedValue) )
        {
            return false;
        }
        SuggestedValue other = (SuggestedValue)obj;
        // value is @Nonnull, so no null check is made here; a null value would throw
        // NullPointerException.
        return value.equals( other.value ) && type == other.type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal suggestions get equal hash codes.
        return Objects.hash( value, type );
    }
}
