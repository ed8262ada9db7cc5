package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * The value of a user field as it is sent to the user interface.
 */
@JsonData
@InternalApi
public class FieldValue
{

    private String  value;

    /**
     * Defaults to false, so the field is left out of the preview unless setVisibleInPreview is
     * called.
     */
    private boolean visibleInPreview;

    /**
     * Create a field value.
     *
     * @param value the value as string
     */
    public FieldValue( String value )
    {
        this.value = value;
    }

    /**
     * Set whether the field is shown in the preview of the user.
     *
     * @param visibleInPreview true, to show the field in the preview
     */
    public void setVisibleInPreview( boolean visibleInPreview )
    {
        this.visibleInPreview = visibleInPreview;
    }
}
