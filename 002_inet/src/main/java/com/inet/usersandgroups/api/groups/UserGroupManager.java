package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.SearchIndexVetoPower;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An API manager for the user groups.
 */
@InternalApi
public class UserGroupManager
{

    private static final SearchIndexVeto      groupSearchVeto = new SearchIndexVeto( "User Group Search Index" );

    /**
     * The callback creates the manager, the owner of the search index.
     */
    private static final SearchIndexVetoPower searchVetoPower = new SearchIndexVetoPower( groupSearchVeto, () -> getInstance() );

    /**
     * Returns the single instance of the manager.
     *
     * @return the manager
     */
    @Nonnull
    public static UserGroupManager getInstance()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the veto power that locks the search index of the groups.
     *
     * @return the veto power
     */
    public static SearchIndexVetoPower getVetoPower()
    {
        return searchVetoPower;
    }

    /**
     * Returns the group with the given ID.
     *
     * @param id the group ID
     * @return the group or null
     */
    @Nullable
    public UserGroupInfo getGroup( GUID id )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the search engine over the groups.
     *
     * @return the search engine
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Remove the given user from all groups.
     *
     * @param userID the ID of the user account
     */
    public void removeUserFromAllGroups( GUID userID )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
