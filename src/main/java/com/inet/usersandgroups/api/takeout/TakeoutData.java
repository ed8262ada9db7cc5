package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One item of the takeout of a user's data: its label, the type of the {@link TakeoutDataRenderer} that renders it,
 * and its value.
 */
@InternalApi
public class TakeoutData
{

    private final String label;

    /**
     * Must equal the getType() of a registered renderer, otherwise UserDataTakeout.render throws
     * IllegalStateException for the whole page.
     */
    private final String type;

    /**
     * May be null; every renderer here renders null as an empty cell.
     */
    private final Object value;

    /**
     * Create an item.
     *
     * @param label the label to show
     * @param type the type of the renderer, for example {@link StringTakeoutDataRenderer#TYPE}
     * @param value the value
     */
    public TakeoutData( @Nonnull String label, @Nonnull String type, @Nullable Object value )
    {
        this.label = label;
        this.type = type;
        this.value = value;
    }

    /**
     * Returns the label to show.
     *
     * @return the label
     */
    @Nonnull
    public String getLabel()
    {
        return label;
    }

    /**
     * Returns the type of the renderer.
     *
     * @return the type
     */
    @Nonnull
    public String getType()
    {
        return type;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    @Nullable
    public Object getValue()
    {
        return value;
    }
}
