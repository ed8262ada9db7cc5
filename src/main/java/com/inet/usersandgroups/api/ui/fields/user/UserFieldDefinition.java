package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Defines how a field of the user accounts is shown and edited in the user interface.
 *
 * @param <T> the type of the field's value
 */
@InternalApi
public abstract class UserFieldDefinition<T>
{

    /**
     * All four values are final and set only by the constructor, so a definition keeps its group,
     * key, type and priority for its whole life.
     */
    private final String groupKey;

    private final String fieldKey;

    private final String fieldType;

    /**
     * Only compared between fields of the same group. Whether a higher or a lower priority comes
     * first is not decided in this class.
     */
    private final int    priority;

    /**
     * Create a field definition.
     *
     * @param groupKey the resource key of the group of the field
     * @param fieldKey the resource key of the field itself
     * @param fieldType the type of the field in the user interface
     * @param priority the priority, which decides the place in the UI if multiple fields are in the same group
     */
    protected UserFieldDefinition( String groupKey, String fieldKey, String fieldType, int priority )
    {
        // The keys are stored as given, with no check for null or empty.
        this.groupKey = groupKey;
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
        this.priority = priority;
    }

    /**
     * Returns the value of the field for the given account.
     *
     * @param userAccount the account or null
     * @return the value
     */
    public abstract FieldValue getFieldValue( UserAccount userAccount );

    /**
     * Convert the value from its string form sent by the user interface.
     *
     * @param value the string form
     * @return the value
     */
    public abstract T convertFromString( String value );

    /**
     * Save a new value of the field for the given account.
     *
     * @param modifiedAccount the account to modify
     * @param userUpdateData the other changes to the account
     * @param newValue the new value
     */
    public abstract void save( UserAccount modifiedAccount, UserUpdateData userUpdateData, Object newValue );

    /**
     * Returns the label of the field.
     *
     * @return the label or null
     */
    public abstract String getLabel();
}
