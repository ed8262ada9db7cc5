package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of the stay-logged-in sessions field: the sessions of a user and the sessions deleted in the user
 * interface.
 */
@JsonData
@InternalApi
public class StayLoggedInSessionDefinition
{

    private List<StayLoggedInSessionDescription>      sessions;

    /**
     * Starts empty and neither constructor fills it; only deserialized input or changes through
     * getDeleted() add entries.
     */
    private ArrayList<StayLoggedInSessionDescription> deleted = new ArrayList<>();

    /**
     * Constructor for the JSON deserialization.
     */
    private StayLoggedInSessionDefinition()
    {
    }

    /**
     * Create the field value.
     *
     * @param sessions the sessions of the user
     */
    public StayLoggedInSessionDefinition( List<StayLoggedInSessionDescription> sessions )
    {
        this.sessions = sessions;
    }

    /**
     * Returns the sessions that were deleted in the user interface.
     *
     * @return the deleted sessions
     */
    public ArrayList<StayLoggedInSessionDescription> getDeleted()
    {
        // Returns the live list.
        return deleted;
    }
}
