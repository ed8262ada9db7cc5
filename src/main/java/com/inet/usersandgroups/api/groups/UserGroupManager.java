package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.SearchIndexVetoPower;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagUserPermissions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An API manager for the user groups. Each group is stored as JSON in the persistence under
 * <code>usersandgroups/groups/&lt;id&gt;</code> and the groups are found through an {@link IndexSearchEngine} whose
 * index is kept in the persistence, too.
 */
@InternalApi
public class UserGroupManager
{

    /**
     * Raised while the constructor builds the index of the groups.
     */
    private static final SearchIndexVeto      groupSearchVeto = new SearchIndexVeto( "User Group Search Index" );

    /**
     * The callback creates the manager, the owner of the search index.
     */
    private static final SearchIndexVetoPower searchVetoPower = new SearchIndexVetoPower( groupSearchVeto, () -> getInstance() );

    private static final String               FOLDER          = "usersandgroups/groups";

    private static final String               TAG_ID          = "groupid";

    private static final String               TAG_TYPE        = "grouptype";

    private static final String               TAG_NAME        = "groupname";

    private static final String               TAG_MEMBERS     = "members";

    /**
     * The tokens of an ID or of a collection of IDs: their string forms.
     */
    private static final SearchTokenizer      ID_TOKENIZER    = UserGroupManager::idTokens;

    /**
     * Volatile for the double-checked locking in getInstance: another thread sees either null or a
     * fully built manager.
     */
    private static volatile UserGroupManager  instance;

    private final Persistence                 persistence;

    /**
     * Entries are replaced by store, never changed in place; changes go through copy().
     */
    private final Map<GUID, UserGroupInfo>    groups          = new ConcurrentHashMap<>();

    /**
     * Copy on write, so listeners can be added or removed while store iterates over them.
     */
    private final List<SearchDataCacheChangeListener<GUID>> cacheListeners = new CopyOnWriteArrayList<>();

    private final IndexSearchEngine<GUID>     engine;

    /**
     * Create the manager: build the search index of the groups, while the veto is raised, and create the missing
     * predefined groups.
     */
    private UserGroupManager()
    {
        persistence = Persistence.getInstance();
        engine = new IndexSearchEngine<>( "usergroups", "1", false, GUID.class );
        // Lowered in finally, so the index is not left vetoed when building it fails.
        groupSearchVeto.setVetoed( true );
        try
        {
            engine.addTag( new SearchTag( TAG_ID, SearchDataType.ID, ID_TOKENIZER, 0, TAG_ID, false ) );
            engine.addTag( new SearchTag( TAG_TYPE, TextSearchTokenizer.DEFAULT, 0, UsersAndGroups.getFieldDisplayName( TAG_TYPE ), false ) );
            engine.addTag( new SearchTag( TAG_NAME, TextSearchTokenizer.DEFAULT, 10, UsersAndGroups.getFieldDisplayName( TAG_NAME ), true ) );
            engine.addTag( new SearchTag( TAG_MEMBERS, SearchDataType.ID, ID_TOKENIZER, 0, UsersAndGroups.getFieldDisplayName( TAG_MEMBERS ), false ) );
            engine.addTag( new SearchTagActive() );
            engine.addTag( new SearchTagUserPermissions() );
            engine.setData( new GroupDataCache() );
            if( engine.isReindexRunning() )
            {
                // waits for the running reindex, so the veto stays raised until it is done
                engine.reIndex();
            }
        }
        catch( IOException ex )
        {
            // The constructor fails, instance stays null, and the next getInstance tries again.
            throw new UncheckedIOException( ex );
        }
        finally
        {
            groupSearchVeto.setVetoed( false );
        }
        // Runs after the veto is lowered. Plugin groups come first; a later definition with the
        // same ID finds the group already stored by the first one.
        List<PredefinedUserGroup> predefined = ServerPluginManager.getInstance().get( PredefinedUserGroup.class );
        predefined.addAll( UsersAndGroups.getPredefinedUserGroupsForRegistration() );
        for( PredefinedUserGroup group : predefined )
        {
            // Only missing groups are created; an existing one keeps its stored name, members and
            // permissions.
            if( load( group.getID() ) == null )
            {
                store( null, new UserGroupInfo( group.getID(), group.getType(), group.getName() ) );
            }
        }
    }

    /**
     * The tokens of an ID or of a collection of IDs for the index.
     *
     * @param value the ID or the IDs
     * @param type the kind of tokens, see {@link SearchTokenizer}
     * @return the tokens
     */
    private static Set<String> idTokens( Object value, int type )
    {
        Set<String> tokens = new HashSet<>();
        if( value != null )
        {
            // A collection gives one token per element, any other value one token, null none; e.g.
            // a set of two GUIDs gives their two string forms.
            for( Object id : value instanceof Collection ? (Collection<?>)value : Collections.singleton( value ) )
            {
                tokens.add( id.toString() );
            }
        }
        return tokens;
    }

    /**
     * Returns the single instance of the manager.
     *
     * @return the manager
     */
    @Nonnull
    public static UserGroupManager getInstance()
    {
        UserGroupManager manager = instance;
        if( manager == null )
        {
            synchronized( UserGroupManager.class )
            {
                // Checked again under the lock, since another thread may have created the manager
                // meanwhile.
                if( instance == null )
                {
                    instance = new UserGroupManager();
                }
                manager = instance;
            }
        }
        return manager;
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

    private PersistenceEntry entry( GUID id )
    {
        // Example: the group ID string abc resolves to "usersandgroups/groups/abc".
        return persistence.resolve( FOLDER + '/' + id );
    }

    @Nullable
    private UserGroupInfo load( GUID id )
    {
        UserGroupInfo group = groups.get( id );
        if( group == null )
        {
            // A missing file gives null and nothing is cached, so a group stored later is found. A
            // parse error propagates as a runtime exception.
            String json = entry( id ).getString();
            if( json == null )
            {
                return null;
            }
            group = new Json().fromJson( json, UserGroupInfo.class );
            groups.put( id, group );
        }
        return group;
    }

    @Nonnull
    private UserGroupInfo loadExisting( GUID id )
    {
        // A null and an unknown ID both give IllegalArgumentException.
        UserGroupInfo group = id == null ? null : load( id );
        if( group == null )
        {
            throw new IllegalArgumentException( "No user group with the ID " + id );
        }
        return group;
    }

    /**
     * The values of the group by the names of the tags of the index.
     *
     * @param group the group
     * @return the values
     */
    private static Map<String, Object> tagValues( UserGroupInfo group )
    {
        Map<String, Object> values = new HashMap<>();
        values.put( TAG_ID, group.getID() );
        values.put( TAG_TYPE, group.getType().getName() );
        values.put( TAG_NAME, group.getName() );
        // Only the added members, so "All users" is indexed without members and
        // removeUserFromAllGroups never finds it.
        values.put( TAG_MEMBERS, group.getAddedMembers() );
        values.put( SearchTagActive.KEY, SearchTagActive.valueAsString( group.isActive() ) );
        values.put( SearchTagUserPermissions.KEY, group.getPermissions() );
        return values;
    }

    /**
     * Store the changed group and tell the index.
     *
     * @param oldGroup the group before the change, null for a new group
     * @param newGroup the group to store
     */
    private synchronized void store( @Nullable UserGroupInfo oldGroup, @Nonnull UserGroupInfo newGroup )
    {
        // Written to the persistence first; if that throws, cache and index keep the old state.
        // The method is synchronized, so listeners get changes in the order they are stored.
        GUID id = newGroup.getID();
        entry( id ).setString( new Json().toJson( newGroup ) );
        groups.put( id, newGroup );
        Map<String, Object> newValues = tagValues( newGroup );
        for( SearchDataCacheChangeListener<GUID> listener : cacheListeners )
        {
            if( oldGroup == null )
            {
                listener.entryAdded( id, newValues );
            }
            else
            {
                // The old values let the index drop tokens that are gone, for example a removed
                // member.
                listener.entryChanged( id, tagValues( oldGroup ), newValues );
            }
        }
    }

    /**
     * Create a new active group without members.
     *
     * @param type the type of the group, one of the registered group types
     * @param name the name of the group
     * @return the new group
     * @throws IllegalArgumentException if the type is not registered
     */
    @Nonnull
    public UserGroupInfo createGroup( @Nonnull GroupTypeDef type, @Nonnull String name )
    {
        // Compared by identity: a new GroupTypeDef with a registered name is rejected, and
        // findType returns the first registered type with that name.
        if( UserGroupInfo.findType( type.getName() ) != type )
        {
            throw new IllegalArgumentException( "The group type " + type.getName() + " is not registered" );
        }
        UserGroupInfo group = new UserGroupInfo( GUID.generateNew(), type, name );
        store( null, group );
        return group;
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
        // A null ID gives null here, not an exception.
        return id == null ? null : load( id );
    }

    /**
     * Add and remove members of a group.
     *
     * @param groupID the ID of the group
     * @param toAdd the IDs of the user accounts to add
     * @param toDelete the IDs of the user accounts to remove
     * @throws IllegalArgumentException if the group or an account to add does not exist, or the group is "All users",
     *             which contains every account
     */
    public synchronized void updateMembers( GUID groupID, @Nonnull Set<GUID> toAdd, @Nonnull Set<GUID> toDelete )
    {
        // Reading, copying and storing run under the manager lock, so two concurrent updates do
        // not lose each other's changes. An unknown ID fails before the "All users" check.
        UserGroupInfo oldGroup = loadExisting( groupID );
        if( UsersAndGroups.GROUP_ALLUSERS.equals( groupID ) )
        {
            throw new IllegalArgumentException( "The group of all users contains every user account" );
        }
        // All accounts to add are checked before any change, so one bad ID leaves the group
        // unchanged. IDs to remove are not checked.
        for( GUID userID : toAdd )
        {
            if( UserManager.getInstance().getUserAccount( userID ) == null )
            {
                throw new IllegalArgumentException( "No user account with the ID " + userID );
            }
        }
        // The cached group stays the old snapshot that store passes to the listeners.
        UserGroupInfo newGroup = oldGroup.copy();
        newGroup.updateMembers( toAdd, toDelete );
        store( oldGroup, newGroup );
    }

    /**
     * Grant and revoke permissions of a group.
     *
     * @param groupID the ID of the group
     * @param toAdd the permissions to grant
     * @param toDelete the permissions to revoke
     * @throws IllegalArgumentException if the group does not exist
     */
    public synchronized void updateGroupPermissions( GUID groupID, @Nonnull Set<Permission> toAdd, @Nonnull Set<Permission> toDelete )
    {
        UserGroupInfo oldGroup = loadExisting( groupID );
        UserGroupInfo newGroup = oldGroup.copy();
        newGroup.updatePermissions( toAdd, toDelete );
        store( oldGroup, newGroup );
    }

    /**
     * Returns the search engine over the groups.
     *
     * @return the search engine
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return engine;
    }

    /**
     * Remove the given user from all groups.
     *
     * @param userID the ID of the user account
     */
    public synchronized void removeUserFromAllGroups( GUID userID )
    {
        Set<GUID> toDelete = Collections.singleton( userID );
        // Each group is stored on its own; if one update throws, the groups updated before it stay
        // changed.
        for( GUID groupID : engine.simpleSearch( new SearchCommand( TAG_MEMBERS, SearchTermOperator.Equals, userID ) ) )
        {
            updateMembers( groupID, Collections.emptySet(), toDelete );
        }
    }

    /**
     * The groups of the persistence as the data of the search index.
     */
    private class GroupDataCache implements SearchDataCache<GUID>
    {
        @Override
        public Iterator<GUID> iterator()
        {
            List<GUID> ids = new ArrayList<>();
            for( PersistenceEntry child : persistence.resolve( FOLDER ).getChildren() )
            {
                try
                {
                    // Names that are not GUIDs are skipped. The IDs are collected first, so the
                    // iterator is a snapshot of the folder.
                    ids.add( GUID.valueOf( child.getName() ) );
                }
                catch( IllegalArgumentException ex )
                {
                    // not a group
                }
            }
            return ids.iterator();
        }

        @Override
        public Map<String, Object> getCacheEntry( GUID id )
        {
            UserGroupInfo group;
            try
            {
                group = load( id );
            }
            catch( RuntimeException ex )
            {
                // a damaged group file does not stop the index of the others
                LogManager.getApplicationLogger().error( ex );
                // Null, as for a missing group, so the index leaves this ID out.
                return null;
            }
            return group == null ? null : tagValues( group );
        }

        @Override
        public void addChangeListener( SearchDataCacheChangeListener<GUID> listener )
        {
            cacheListeners.add( listener );
        }

        @Override
        public void removeChangeListener( SearchDataCacheChangeListener<GUID> listener )
        {
            cacheListeners.remove( listener );
        }
    }
}
