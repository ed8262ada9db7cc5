package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Extension that provides data of a user for the takeout of the user's data, see {@link UserDataTakeout}.
 */
@InternalApi
public interface TakeoutDataProvider
{

    /**
     * Returns the data of the user that this provider keeps.
     *
     * @param userID the ID of the user account
     * @return the data, each with the type of the {@link TakeoutDataRenderer} that renders it
     */
    @Nonnull
    List<TakeoutData> getTakeoutData( @Nonnull GUID userID );
}
