package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.List;

/**
 * A display name of a search result entry together with the tags whose values it contains.
 */
@InternalApi
public class DisplayNameWithListOfIncludedFields
{
    private final String       name;

    private final List<String> includedFields;

    /**
     * Create a new instance.
     *
     * @param name the display name
     * @param includedFields the names of the tags that are part of the display name
     */
    public DisplayNameWithListOfIncludedFields( String name, List<String> includedFields )
    {
        this.name = name;
        // The list is stored as given and not copied, so later changes to it by the caller show in
        // getIncludedFields.
        this.includedFields = includedFields;
    }

    /**
     * Get the display name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the names of the tags that are part of the display name.
     *
     * @return the tag names
     */
    public List<String> getIncludedFields()
    {
        // This is the same list that was passed to the constructor, so changes made through it
        // reach this object.
        return includedFields;
    }
}
