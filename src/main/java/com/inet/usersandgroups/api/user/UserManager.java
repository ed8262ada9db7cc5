package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.SearchIndexVetoPower;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.BaseUserManagerFactory;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An API manager to create, delete and update users. The search index of the accounts can be controlled via the
 * veto returned by {@link #getVetoPower()}.
 */
@InternalApi
public abstract class UserManager implements AuthGroupMembersProvider
{
    /**
     * Not synchronized; concurrent first calls may both run the lookup, which only repeats a
     * lookup.
     */
    private static boolean initialized = false;

    /**
     * A holder for the lazy loaded instances. Also handles the case for enabled recovery mode
     */
    private static class ManagerHolder
    {

        /**
         * Field order matters: instance must be assigned before recoveryInstance, because
         * createInstance(true) may return the already set instance field.
         */
        private static UserManager instance = createInstance( false );
        private static UserManager recoveryInstance = createInstance( true );

        private static UserManager createInstance( boolean recoveryEnabled )
        {
            UserManager manager;

            // Help center mode: both instances are the base implementation with no search veto.
            if( ConfigurationManager.isHelpCenterMode() )
            {
                // the recovery enabled instance is the same as the default instance
                manager = recoveryEnabled ? instance : createBaseInstance();
            }
            else if( ConfigurationManager.isRecoveryMode() )
            {
                // Recovery mode: only the recovery instance comes from the plugin factory; the
                // default instance is the base implementation.
                if( recoveryEnabled )
                {
                    manager = createFromFactory( recoveryEnabled );
                }
                else
                {
                    manager = createBaseInstance();
                }
            }
            else
            {
                // the recovery enabled instance is the same as the default instance
                manager = recoveryEnabled ? instance : createFromFactory( recoveryEnabled );
            }
            return manager;
        }

        private static UserManager createBaseInstance()
        {
            // The base instance gets no search veto, so getVetoPower has no effect on it.
            return new BaseUserManagerFactory().createManager( false, null );
        }

        private static UserManager createFromFactory( boolean recoveryEnabled )
        {
            UserManagerFactory factory = ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
            if( factory == null )
            {
                // fall back to the base implementation
                factory = new BaseUserManagerFactory();
            }
            // The shared veto is passed so index access can be controlled through getVetoPower.
            return factory.createManager( recoveryEnabled, UserManager.accountSearchVeto );
        }

    }

    /**
     * The reserved ID of the privileged account.
     */
    public static final GUID PRIVILEGED_ACCOUNT_ID = new GUID( "privilegedxdp8fp4k2oym5pv" );

    /**
     * The reserved ID of the master account.
     */
    public static final GUID MASTER_ACCOUNT_ID = new GUID( "sys06h5v2a7d2o4ca4vgxwj2l" );

    /**
     * Session variable for {@link #swapCurrentAccount(GUID, Boolean)}.
     *
     * @see #setCurrentUserAccountID(GUID)
     */
    static final SessionLocal<GUID> currentAccountIDLocal = new SessionLocal<>();

    /**
     * Session variable for {@link #swapCurrentAccount(GUID, Boolean)}.
     *
     * @see #setCurrentUserAccountID(GUID)
     */
    private static final SessionLocal<Boolean> inactiveAllowedLocal = new SessionLocal<>();
    private static GUID globalAccountID = null;

    private static SearchIndexVeto accountSearchVeto = new SearchIndexVeto( "User Account Search Index" );
    /**
     * The callback touches both instances, which loads ManagerHolder and so creates both managers.
     */
    private static SearchIndexVetoPower searchVetoPower = new SearchIndexVetoPower( accountSearchVeto, () -> {
        getInstance();
        getRecoveryEnabledInstance();
    } );

    /**
     * @return the vetoPower locked to the search index for this manager
     */
    public static SearchIndexVetoPower getVetoPower()
    {
        return searchVetoPower;
    }

    /**
     * Ensure that the manager is initialized.
     */
    private static void ensureInitialized()
    {
        // Runs its body at most once per class, apart from a possible race on first use.
        if( initialized )
        {
            return;
        }

        // only look up the factory once; the instances are created by the ManagerHolder
        ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
        initialized = true;
    }

    /**
     * @return the single instance of this interface.
     */
    @Nonnull
    public static UserManager getInstance()
    {
        ensureInitialized();
        // The first access to ManagerHolder creates both instances at once.
        return ManagerHolder.instance;
    }

    /**
     * @return the single instance of this interface. This instance has the recovery mode enabled.
     */
    @Nonnull
    public static UserManager getRecoveryEnabledInstance()
    {
        ensureInitialized();
        return ManagerHolder.recoveryInstance;
    }

    /**
     * Create a new user account with given user data.
     *
     * @param accountType type of user account.
     * @param mud the user data.
     * @return the new user account.
     * @see #createUserAccount(UserAccountType, MutableUserData, LoginSettings)
     */
    public abstract UserAccount createUserAccount( UserAccountType accountType, MutableUserData mud );

    /**
     * Create a new user account with given user data and a specified login setting. The account is only created when
     * the settings can be added, too.
     *
     * @param accountType type of user account.
     * @param mud the user data.
     * @param setting the login setting for the new account.
     * @return the new user account.
     */
    public UserAccount createUserAccount( @Nonnull UserAccountType accountType, @Nonnull MutableUserData mud, @Nonnull LoginSettings setting )
    {
        // The account is created first; if adding the login setting then fails, it is deleted
        // again so no account exists without that setting.
        UserAccount account = createUserAccount( accountType, mud );
        try
        {
            List<LoginSettings> settingsList = new ArrayList<>();
            settingsList.add( setting );
            updateLoginSettings( account.getID(), settingsList, Collections.emptyList() );
        }
        catch( RuntimeException e )
        {
            try
            {
                deleteUserAccount( account.getID() );
            }
            catch( Exception ex )
            {
                // Guards against adding an exception as suppressed to itself, which Throwable
                // forbids.
                if( e != ex )
                {
                    e.addSuppressed( ex );
                }
            }
            // The original failure is always rethrown; a failed cleanup only appears as
            // suppressed.
            throw e;
        }
        // Reloads the account so the returned object includes the added login setting.
        return getUserAccount( account.getID() );
    }

    /**
     * Save the user data of the given account.
     *
     * @param accountID the user to update
     * @param data the user data
     */
    public abstract void updateUserData( GUID accountID, MutableUserData data );

    /**
     * Apply the changes sent by the user interface: the field values, then the login settings, then the permissions.
     *
     * @param accountID the user to update
     * @param data the changes
     */
    public void updateUserAccount( GUID accountID, UserUpdateData data )
    {
        if( !data.getUserData().getValues().isEmpty() )
        {
            updateUserData( accountID, data.getUserData() );
        }
        if( !data.getLoginSettingsToAdd().isEmpty() || !data.getLoginSettingsToDelete().isEmpty() )
        {
            updateLoginSettings( accountID, data.getLoginSettingsToAdd(), data.getLoginSettingsToDelete() );
        }
        if( !data.getPermissionsToAdd().isEmpty() || !data.getPermissionsToDelete().isEmpty() )
        {
            updateUserPermissions( accountID, data.getPermissionsToAdd(), data.getPermissionsToDelete() );
        }
    }

    /**
     * Updates the value of a custom field in the user account.
     *
     * @param <VALUE> the type of the field
     * @param accountID the id of the account to update
     * @param field the custom field to store the value in
     * @param updateCallback a callback function that should get the new field value based on old value
     */
    public abstract <VALUE> void updateUserData( GUID accountID, UserField<VALUE> field, Function<VALUE, VALUE> updateCallback );

    /**
     * Updates the users auth principal settings.
     *
     * @param accountID the ID of the user account.
     * @param toAdd a list of {@link LoginSettings} to add.
     * @param toDelete a list of {@link LoginSettings} to delete.
     */
    public abstract void updateLoginSettings( GUID accountID, List<LoginSettings> toAdd, List<LoginSettings> toDelete );

    /**
     * Updates the users permission.
     *
     * @param accountID the ID of the user account.
     * @param toAdd a set of {@link Permission} to add.
     * @param toDelete a set of {@link Permission} to delete.
     */
    public abstract void updateUserPermissions( GUID accountID, Set<Permission> toAdd, Set<Permission> toDelete );

    /**
     * Delete the user account with the given id.
     *
     * @param accountID the id of the user account to delete.
     */
    public abstract void deleteUserAccount( GUID accountID );

    /**
     * Set the user account with given id to active.
     *
     * @param accountID the id of the account to set active
     */
    public abstract void setUserAccountActive( GUID accountID );

    /**
     * Set the user account with given id to active.
     *
     * @param accountID the id of the account to set active
     */
    public void activateUserAccount( GUID accountID )
    {
        setUserAccountActive( accountID );
    }

    /**
     * Set the user account with given id to inactive.
     *
     * @param id the id of the account to set inactive
     */
    public abstract void setUserAccountInactive( GUID id );

    /**
     * Set the user account with given id to inactive.
     *
     * @param id the id of the account to set inactive
     */
    public void deactivateUserAccount( GUID id )
    {
        setUserAccountInactive( id );
    }

    /**
     * Load the user binary data from the persistence.
     *
     * @param accountID the user id.
     * @param key the key for the requested data.
     * @return the loaded data.
     */
    public abstract InputStream getBinaryData( GUID accountID, BinaryDataKey key );

    /**
     * Save the user binary data to the persistence.
     *
     * @param accountID the user id.
     * @param key the key to save the data with.
     * @param data the binary data.
     */
    public abstract void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream data );

    /**
     * Remove the user binary data from the persistence.
     *
     * @param accountID the user id.
     * @param key the key to delete.
     */
    public abstract void deleteBinaryData( GUID accountID, BinaryDataKey key );

    /**
     * Create a {@link LoginProcessor} that is <b>not</b> associated with the current Session.
     *
     * @param accountID the id of the new users account
     * @return the LoginProcessor
     */
    public abstract LoginProcessor getNonSessionLoginProcessor( GUID accountID );

    /**
     * Get the user account with the given id.
     *
     * @param id the id
     * @return the user account
     */
    public UserAccount getUserAccount( GUID id )
    {
        // Defaults to allowing inactive accounts.
        return getUserAccount( id, true );
    }

    /**
     * Get the user account with the given id.
     *
     * @param id the id
     * @param allowNonActive true, if it should be allowed to get the information of a non active user.
     * @return the user account or null
     */
    public abstract UserAccount getUserAccount( GUID id, boolean allowNonActive );

    /**
     * Get a bulk of user accounts with the given ids.
     *
     * @param ids a list of account ids to load
     * @return a list of the user accounts
     */
    public abstract List<UserAccount> getUserAccounts( List<GUID> ids );

    /**
     * Get an iterator over all currently existing user accounts.
     *
     * @return the iterator over the user account ids.
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs()
    {
        // A null key means no filtering on binary data.
        return getIteratorOverUserAccountIDs( null );
    }

    /**
     * Get an iterator over all currently existing user accounts that have the specified key data.
     *
     * @param key the key to filter the user accounts
     * @return the iterator over the user account ids.
     */
    public abstract Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key );

    /**
     * Register a UserEventListener.
     *
     * @param listener the listener to register.
     */
    public abstract void registerListener( UserEventListener listener );

    /**
     * Unregister a UserEventListener.
     *
     * @param listener the listener to unregister.
     */
    public abstract void unregisterListener( UserEventListener listener );

    /**
     * @return a {@link List} of all registered fields.
     */
    public abstract List<UserField<?>> getAllFields();

    /**
     * Get a registered {@link UserField}.
     *
     * @param <T> the type of the field
     * @param id the field id
     * @return the field, if it is registered or null
     */
    public abstract <T> UserField<T> getField( String id );

    /**
     * Search with the given free text query.
     *
     * @param query the free text query
     * @param includeExpressions the positive conditions of this query
     * @param excludeExpressions the negative conditions of this query
     * @param maxResults the limit of how many results to return.
     * @param searchID an optional search ID to use the result cache
     * @return the result
     */
    public abstract SearchResult<GUID> search( String query, List<SearchExpression> includeExpressions, List<SearchExpression> excludeExpressions,
            int maxResults, @Nullable SearchID searchID );

    /**
     * Get a loaded active user account for the given login name.
     *
     * @param loginName the principal.
     * @param idkey the key {@link LoginSettings#getKey()}.
     * @return loaded user account or null.
     */
    public abstract UserAccount findActiveUserAccount( String loginName, String idkey );

    /**
     * @return the {@link IndexSearchEngine} of the user accounts
     */
    public abstract IndexSearchEngine<GUID> getSearchEngine();

    /**
     * Find existing login setting from other accounts which are conflicting with the login settings for the given
     * account.
     *
     * @param id the id of the account to check
     * @return list of conflicting login settings of other accounts
     */
    public abstract List<LoginSettings> findConflictingLoginSettings( GUID id );

    /**
     * @return the count of indexed accounts based on the indexes for the defined search engine on {@link #getSearchEngine()}
     */
    public int getIndexCount()
    {
        IndexSearchEngine engine = getSearchEngine();
        // Counts index entries of the tag named useraccountid.
        return engine.getIndexCount( engine.getTag( "useraccountid" ) );
    }

    /**
     * @return the count of indexed <b>active</b> accounts based on the indexes for the defined search engine on {@link #getSearchEngine()}
     */
    public int getActiveIndexCount()
    {
        // Runs a full search for active accounts and counts the results, so the cost grows with
        // the number of matches.
        return getSearchEngine().simpleSearch( new SearchCommand( "active", SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString( true ) ) ).size();
    }

    /**
     * Set the user account of the current thread. Inactive user accounts are not allowed!<br>
     * WARNING: Prefer {@link #getCurrentUserAccount()}.<br>
     * This call only works for the current thread and any thread managed by the same {@link BaseRunnableSession}.
     *
     * @param accountID the user account to set as the current account. Inactive user accounts are not allowed. Can be
     *            null
     */
    public void setCurrentUserAccountID( @Nullable GUID accountID )
    {
        // Passing false means an inactive account set here is cleared on the next
        // getCurrentUserAccount call.
        swapCurrentAccount( accountID, false );
    }

    /**
     * Set the current account and whether inactive accounts are allowed, and return the old value of the flag.
     *
     * @param accountID the UserAccount to set. Use null to prevent all access to users accounts via
     *            {@link #getCurrentUserAccount()}.
     * @param inactiveAllowed true, if an inactive account is returned by {@link #getCurrentUserAccount()}
     * @return the flag whether inactive accounts were allowed before the change
     */
    @Nullable
    Boolean swapCurrentAccount( @Nullable GUID accountID, @Nullable Boolean inactiveAllowed )
    {
        // The old flag is read before overwriting, so callers can restore it; the old account ID
        // is not returned.
        Boolean old = inactiveAllowedLocal.get();
        currentAccountIDLocal.set( accountID );
        // Null is stored as given and treated the same as false by getCurrentUserAccount.
        inactiveAllowedLocal.set( inactiveAllowed );
        return old;
    }

    /**
     * Get the user account ID of the current thread, or the ID set for all threads.<br>
     * WARNING: Prefer {@link #getCurrentUserAccount()}.
     *
     * @return the current user Account or null
     * @see #setCurrentUserAccountID(GUID)
     * @see #getCurrentUserAccount()
     */
    @Nullable
    public GUID getCurrentUserAccountID()
    {
        // A global ID set through setCurrentUserAccountIDForAllThreads always takes precedence
        // over the session-local value.
        return globalAccountID != null ? globalAccountID : currentAccountIDLocal.get();
    }

    /**
     * Similar to {@link #getCurrentUserAccountID()} but using the value from the specified session. Use this method to
     * access the value of a different thread.
     *
     * @param session the session that contains the value of the current account.
     * @return the current user Account or null
     * @see #setCurrentUserAccountID(GUID)
     * @see #getCurrentUserAccount()
     */
    public GUID getCurrentUserAccountID( BaseRunnableSession session )
    {
        return globalAccountID != null ? globalAccountID : session.getSessionValue( currentAccountIDLocal );
    }

    /**
     * Get the user account of the current thread.<br>
     * This call only works for the current thread and any thread managed by the same {@link BaseRunnableSession}.<br>
     * If the account does not exist or is inactive and inactive accounts are not allowed, the current account is reset
     * and the {@link LoginManager#userLoggedOut} event is fired.
     *
     * @return the current user Account or null
     * @see #setCurrentUserAccountID(GUID)
     * @see #swapCurrentAccount(GUID, Boolean)
     */
    @Nullable
    public UserAccount getCurrentUserAccount()
    {
        // An ID that cannot be loaded, or an inactive account without permission, resets the
        // session-local ID to null.
        GUID id = getCurrentUserAccountID();
        if( id != null )
        {
            UserAccount ua = getUserAccount( id );
            Boolean inactiveAllowed = inactiveAllowedLocal.get();
            if( ua != null )
            {
                if( ua.isActive() )
                {
                    return ua;
                }
                // Inactive accounts are returned only when the flag is exactly TRUE.
                if( inactiveAllowed != null && inactiveAllowed )
                {
                    return ua;
                }
            }
            // This also resets the inactive flag to false. With a global ID set, that ID keeps
            // being returned by getCurrentUserAccountID, so the lookup repeats on each call.
            setCurrentUserAccountID( null );
            // The logout event fires only when inactive accounts were not allowed.
            if( inactiveAllowed == null || !inactiveAllowed )
            {
                LoginManager.userLoggedOut( null, null );
            }
        }
        return null;
    }

    /**
     * Set the user account for all threads and sessions on this server. So this is absolute and independent of a
     * session parent relation.<br>
     * NOTE: This should only be used if the request is shielded by other mechanism that protect the access from other
     * clients<br>
     * NOTE: Do not use this for a per user value
     *
     * @param id the GUID of the account. Can be null to removes this from all sessions.
     */
    public void setCurrentUserAccountIDForAllThreads( @Nullable GUID id )
    {
        // A static field shared by every instance and thread, and it overrides all session-local
        // IDs until it is set to null again.
        globalAccountID = id;
    }

    /**
     * Reset all UsersAndGroups files.<br>
     * NOTE implementation is optional!
     *
     * @throws IOException if reseting failed for any reason
     */
    public void hardReset() throws IOException
    {
        // Throws by default; implementations that support resetting must override this method.
        throw new UnsupportedOperationException();
    }

    /**
     * @param id the id of the account to get the file size
     * @return the size of the file for the given account
     */
    public abstract long getAccountFileSize( GUID id );

}
