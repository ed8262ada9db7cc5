package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.notification.search.SearchTagExternalDispatcher;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagUserPermissions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base implementation of the {@link UserManager}, created by the
 * {@link com.inet.usersandgroups.api.BaseUserManagerFactory}. Each account is stored as JSON in the persistence under
 * <code>usersandgroups/users/&lt;id&gt;</code>, its binary data below it, and the accounts are found through an
 * {@link IndexSearchEngine} whose index is kept in the persistence, too.
 */
@InternalApi
public class BaseUserManager extends UserManager
{

    /**
     * The entry of an account is FOLDER/<id> and its binary data are child entries of it, so
     * deleteTree on the account entry removes both.
     */
    private static final String                           FOLDER         = "usersandgroups/users";

    /**
     * The tag names of the index beside the tags of the fields.
     */
    static final String                                   TAG_ID         = "useraccountid";

    static final String                                   TAG_TYPE       = "useraccounttype";

    static final String                                   TAG_LOGINNAME  = "loginname";

    /**
     * The tokens of an ID: its string form.
     */
    private static final SearchTokenizer                  ID_TOKENIZER   = ( value, type ) -> value == null ? Collections.emptySet()
                    : Collections.singleton( value.toString() );

    /**
     * The tokens of the login names: each name as a whole, for the look-up by name, and its words for the text search.
     */
    private static final SearchTokenizer                  NAME_TOKENIZER = BaseUserManager::loginNameTokens;

    private final Persistence                             persistence;

    /**
     * Parsed accounts by ID. load fills it on first read and store replaces the entry, so later
     * reads skip the JSON parsing. Entries are removed only by deleteUserAccount.
     */
    private final Map<GUID, UserAccount>                  accounts       = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so listeners can be added or removed while store or deleteUserAccount loops
     * over them.
     */
    private final List<UserEventListener>                 listeners      = new CopyOnWriteArrayList<>();

    /**
     * The listeners that the index registers through AccountDataCache. Every stored or deleted
     * account is reported to them, so the index follows the persistence.
     */
    private final List<SearchDataCacheChangeListener<GUID>> cacheListeners = new CopyOnWriteArrayList<>();

    /**
     * Only the fields that got their own tag in the constructor. A field whose key is already a
     * tag is left out, so tagValues never overwrites a fixed tag value. Fields that appear after
     * construction are not indexed.
     */
    private final List<UserField<?>>                      indexedFields  = new ArrayList<>();

    private final IndexSearchEngine<GUID>                 engine;

    /**
     * Create the manager and build the search index of the accounts. While the index is built the given veto is
     * raised.
     *
     * @param recoveryEnabled true to use the persistence of the recovery mode
     * @param accountSearchVeto the veto that controls the search index of the accounts, or null
     */
    public BaseUserManager( boolean recoveryEnabled, @Nullable SearchIndexVeto accountSearchVeto )
    {
        persistence = recoveryEnabled ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
        engine = new IndexSearchEngine<>( "useraccounts", "1", recoveryEnabled, GUID.class );
        // The veto is raised before the first tag is added and lowered in the finally block, so it
        // is also lowered when building the index fails.
        if( accountSearchVeto != null )
        {
            accountSearchVeto.setVetoed( true );
        }
        try
        {
            // The fixed tags are added before the fields, so a field with the same key as one of
            // them gets no second tag.
            engine.addTag( new SearchTag( TAG_ID, SearchDataType.ID, ID_TOKENIZER, 0, TAG_ID, false ) );
            engine.addTag( new SearchTag( TAG_TYPE, TextSearchTokenizer.DEFAULT, 0, UsersAndGroups.getFieldDisplayName( TAG_TYPE ), false ) );
            engine.addTag( new SearchTag( TAG_LOGINNAME, NAME_TOKENIZER, 10, UsersAndGroups.getFieldDisplayName( TAG_LOGINNAME ), true ) );
            engine.addTag( new SearchTagActive() );
            engine.addTag( new SearchTagUserPermissions() );
            for( UserField<?> field : getAllFields() )
            {
                if( engine.getTag( field.getKey() ) == null )
                {
                    engine.addTag( createTag( field ) );
                    indexedFields.add( field );
                }
            }
            engine.addTokenMatcher( new LoggedInUsersConditionTokenMatcher() );
            // From here on the engine gets the accounts and their tag values through
            // AccountDataCache.
            engine.setData( new AccountDataCache() );
            if( engine.isReindexRunning() )
            {
                // waits for the running reindex, so the veto stays raised until it is done
                engine.reIndex();
            }
        }
        catch( IOException ex )
        {
            // Wrapped because the constructor declares no checked exception. The finally block
            // still lowers the veto.
            throw new UncheckedIOException( ex );
        }
        finally
        {
            if( accountSearchVeto != null )
            {
                accountSearchVeto.setVetoed( false );
            }
        }
    }

    /**
     * The tokens of the login names for the index.
     *
     * @param value the login names, a collection
     * @param type the kind of tokens, see {@link SearchTokenizer}
     * @return the tokens
     */
    private static Set<String> loginNameTokens( Object value, int type )
    {
        // Each name adds its trimmed whole form and its words as tokens. The whole form is what
        // lets the Equals searches in findConflicts and findActiveUserAccount find a login name.
        // Null gives no tokens.
        Set<String> tokens = new HashSet<>();
        if( value != null )
        {
            // The value is the list of login names built in tagValues. Any other type fails here
            // with a ClassCastException.
            for( Object name : (Collection<?>)value )
            {
                tokens.add( name.toString().trim() );
                tokens.addAll( TextSearchTokenizer.DEFAULT.tokens( name, type ) );
            }
        }
        return tokens;
    }

    /**
     * Create the search tag of a field by the type of its values.
     *
     * @param field the field
     * @return the tag
     */
    private static SearchTag createTag( UserField<?> field )
    {
        String key = field.getKey();
        String displayName = UsersAndGroups.getFieldDisplayName( key );
        Class<?> type = field.getValueType();
        // Checked before the value type, so this key always gets the dispatcher tag, whatever its
        // value type is.
        if( key.equals( SearchTagExternalDispatcher.KEY ) )
        {
            // the notification settings are found by the groups switched on for an external dispatcher
            return new SearchTagExternalDispatcher();
        }
        // Compared with ==, so only fields whose value type is exactly Integer or Long get numeric
        // tags. Everything else is indexed as text.
        if( type == Integer.class )
        {
            return new SearchTag( key, SearchDataType.Integer, 0, displayName, false );
        }
        if( type == Long.class )
        {
            return new SearchTag( key, SearchDataType.Long, 0, displayName, false );
        }
        // strings and other values are searched by the words of their text
        return new SearchTag( key, TextSearchTokenizer.DEFAULT, 0, displayName, field.isIncludeInTextSearch() );
    }

    /**
     * The values of the account by the names of the tags of the index.
     *
     * @param account the account
     * @return the values
     */
    private Map<String, Object> tagValues( UserAccount account )
    {
        Map<String, Object> values = new HashMap<>();
        // The keys must match the tag names added in the constructor, or the values are not found
        // by the index.
        values.put( TAG_ID, account.getID() );
        // The account type is indexed by its enum name.
        values.put( TAG_TYPE, account.getAccountType().name() );
        values.put( SearchTagActive.KEY, SearchTagActive.valueAsString( account.isActive() ) );
        values.put( SearchTagUserPermissions.KEY, account.getPermissions() );
        List<String> names = new ArrayList<>();
        for( LoginSettings settings : account.getLoginSettings() )
        {
            names.add( settings.getLoginName() );
        }
        values.put( TAG_LOGINNAME, names );
        for( UserField<?> field : indexedFields )
        {
            values.put( field.getKey(), account.getValue( field ) );
        }
        return values;
    }

    private PersistenceEntry entry( GUID id )
    {
        // The string form of the ID is the entry name, and getIteratorOverUserAccountIDs parses it
        // back with GUID.valueOf.
        return persistence.resolve( FOLDER + '/' + id );
    }

    /**
     * Load an account from the persistence.
     *
     * @param id the ID
     * @return the account or null if there is none
     */
    @Nullable
    private UserAccount load( GUID id )
    {
        UserAccount account = accounts.get( id );
        if( account == null )
        {
            // On a cache miss the JSON is read and parsed. A missing entry returns null and caches
            // nothing, so an account stored later is still found. JSON that cannot be parsed
            // throws here, and AccountDataCache catches that.
            String json = entry( id ).getString();
            if( json == null )
            {
                return null;
            }
            account = new Json().fromJson( json, UserAccount.class );
            accounts.put( id, account );
        }
        return account;
    }

    /**
     * Load an account that must exist.
     *
     * @param id the ID
     * @return the account
     * @throws IllegalArgumentException if there is no account with the ID
     */
    @Nonnull
    private UserAccount loadExisting( GUID id )
    {
        // A null ID gives the same exception as an unknown ID.
        UserAccount account = id == null ? null : load( id );
        if( account == null )
        {
            throw new IllegalArgumentException( "No user account with the ID " + id );
        }
        return account;
    }

    /**
     * Store the changed account and tell the index and the listeners.
     *
     * @param oldAccount the account before the change, null for a new account
     * @param newAccount the account to store
     */
    private void store( @Nullable UserAccount oldAccount, @Nonnull UserAccount newAccount )
    {
        GUID id = newAccount.getID();
        // The JSON is written before the cache, the index and the listeners are updated, so a
        // failed write leaves all of them unchanged.
        entry( id ).setString( new Json().toJson( newAccount ) );
        accounts.put( id, newAccount );
        Map<String, Object> newValues = tagValues( newAccount );
        for( SearchDataCacheChangeListener<GUID> listener : cacheListeners )
        {
            if( oldAccount == null )
            {
                listener.entryAdded( id, newValues );
            }
            else
            {
                listener.entryChanged( id, tagValues( oldAccount ), newValues );
            }
        }
        // Event listeners are told only after the index listeners.
        for( UserEventListener listener : getListeners() )
        {
            if( oldAccount == null )
            {
                listener.userAccountCreated( newAccount );
            }
            else
            {
                listener.userAccountChanged( oldAccount, newAccount );
            }
        }
    }

    /**
     * The listeners registered as extension and at this manager.
     *
     * @return the listeners
     */
    private List<UserEventListener> getListeners()
    {
        List<UserEventListener> all = ServerPluginManager.getInstance().get( UserEventListener.class );
        // Extension listeners come first, then the ones registered at this manager.
        all.addAll( listeners );
        return all;
    }

    /**
     * Set the values of the user data to the account.
     *
     * @param account the account to change
     * @param data the values
     * @throws IllegalArgumentException if a value does not fit the type of its field
     */
    private static void setValues( UserAccount account, MutableUserData data )
    {
        for( Map.Entry<UserField<?>, Object> entry : data.getValues().entrySet() )
        {
            UserField<?> field = entry.getKey();
            Object value = entry.getValue();
            // Null is set without a type check. Any other value must be an instance of the field's
            // value type. On a mismatch the fields before it are already set, but callers pass a
            // new account or a copy, so nothing stored is changed.
            if( value != null && !field.getValueType().isInstance( value ) )
            {
                throw new IllegalArgumentException( "The value of the field " + field.getKey() + " must be a " + field.getValueType().getName() + ": "
                                + value.getClass().getName() );
            }
            account.setValue( field, value );
        }
    }

    /**
     * The accounts of other users that have one of the login settings.
     *
     * @param id the ID of the account that is not checked
     * @param settingsList the login settings
     * @return the conflicting login settings of other accounts
     */
    private List<LoginSettings> findConflicts( GUID id, List<LoginSettings> settingsList )
    {
        List<LoginSettings> conflicts = new ArrayList<>();
        for( LoginSettings settings : settingsList )
        {
            // The index only narrows the candidates by name. A conflict needs an equal
            // LoginSettings in the other account. One entry is added for each other account that
            // holds it.
            for( GUID otherID : engine.simpleSearch( new SearchCommand( TAG_LOGINNAME, SearchTermOperator.Equals, settings.getLoginName() ) ) )
            {
                // The own account is skipped, and so is an ID from the index whose entry no longer
                // loads.
                UserAccount other = otherID.equals( id ) ? null : load( otherID );
                if( other != null && other.getLoginSettings().contains( settings ) )
                {
                    conflicts.add( settings );
                }
            }
        }
        return conflicts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserAccount createUserAccount( UserAccountType accountType, MutableUserData mud )
    {
        Objects.requireNonNull( accountType, "accountType" );
        UserAccount account = new UserAccount( GUID.generateNew(), accountType );
        // The values are checked before the lock is taken, so a bad value throws before anything
        // is written.
        setValues( account, mud );
        synchronized( this )
        {
            store( null, account );
        }
        return account;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void updateUserData( GUID accountID, MutableUserData data )
    {
        UserAccount oldAccount = loadExisting( accountID );
        // Changes are made on a copy, so store gets the old account for the index and the
        // listeners, and a failing setValues leaves the cached account untouched.
        UserAccount newAccount = oldAccount.copy();
        setValues( newAccount, data );
        store( oldAccount, newAccount );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized <VALUE> void updateUserData( GUID accountID, UserField<VALUE> field, Function<VALUE, VALUE> updateCallback )
    {
        UserAccount oldAccount = loadExisting( accountID );
        UserAccount newAccount = oldAccount.copy();
        // The callback runs inside the lock, so no other change of this manager can come between
        // reading and writing the value.
        newAccount.setValue( field, updateCallback.apply( oldAccount.getValue( field ) ) );
        store( oldAccount, newAccount );
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException if the account does not exist or another account has one of the settings to add
     */
    @Override
    public synchronized void updateLoginSettings( GUID accountID, List<LoginSettings> toAdd, List<LoginSettings> toDelete )
    {
        UserAccount oldAccount = loadExisting( accountID );
        // Only the settings to add are checked against other accounts, and this happens before
        // anything is changed.
        List<LoginSettings> conflicts = findConflicts( accountID, toAdd );
        if( !conflicts.isEmpty() )
        {
            throw new IllegalArgumentException( "The login is used by another user account: " + conflicts );
        }
        UserAccount newAccount = oldAccount.copy();
        newAccount.updateLoginSettings( toAdd, toDelete );
        store( oldAccount, newAccount );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void updateUserPermissions( GUID accountID, Set<Permission> toAdd, Set<Permission> toDelete )
    {
        UserAccount oldAccount = loadExisting( accountID );
        UserAccount newAccount = oldAccount.copy();
        newAccount.updatePermissions( toAdd, toDelete );
        store( oldAccount, newAccount );
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException if the account does not exist
     */
    @Override
    public synchronized void deleteUserAccount( GUID accountID )
    {
        UserAccount account = loadExisting( accountID );
        // Listeners are told while the account is still stored. The index is told afterwards,
        // using the values of the removed account.
        for( UserEventListener listener : getListeners() )
        {
            listener.userAccountBeforeDeleted( account );
        }
        // Removes the binary data of the account as well.
        entry( accountID ).deleteTree();
        accounts.remove( accountID );
        Map<String, Object> oldValues = tagValues( account );
        for( SearchDataCacheChangeListener<GUID> listener : cacheListeners )
        {
            listener.entryRemoved( accountID, oldValues );
        }
    }

    /**
     * Set the active state of an account.
     *
     * @param accountID the ID
     * @param active the new state
     */
    private synchronized void setActive( GUID accountID, boolean active )
    {
        UserAccount oldAccount = loadExisting( accountID );
        // No store, index change or event when the account already has the requested state.
        if( oldAccount.isActive() != active )
        {
            UserAccount newAccount = oldAccount.copy();
            newAccount.setActive( active );
            store( oldAccount, newAccount );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserAccountActive( GUID accountID )
    {
        setActive( accountID, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserAccountInactive( GUID id )
    {
        setActive( id, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getBinaryData( GUID accountID, BinaryDataKey key )
    {
        return entry( accountID ).resolve( key.getName() ).getInputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream data )
    {
        // Only checks that the account exists. The account itself is not stored again, so no index
        // or event listener is told.
        loadExisting( accountID );
        entry( accountID ).resolve( key.getName() ).setInputStream( data );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteBinaryData( GUID accountID, BinaryDataKey key )
    {
        entry( accountID ).resolve( key.getName() ).deleteTree();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginProcessor getNonSessionLoginProcessor( GUID accountID )
    {
        return new AccountLoginProcessor( accountID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserAccount getUserAccount( GUID id, boolean allowNonActive )
    {
        // Inactive accounts are returned only when allowNonActive is set. A null ID gives null.
        UserAccount account = id == null ? null : load( id );
        if( account != null && !allowNonActive && !account.isActive() )
        {
            return null;
        }
        return account;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserAccount> getUserAccounts( List<GUID> ids )
    {
        List<UserAccount> result = new ArrayList<>();
        for( GUID id : ids )
        {
            // Accounts for which this returns null are skipped, so the result can be shorter than
            // ids.
            UserAccount account = getUserAccount( id );
            if( account != null )
            {
                result.add( account );
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key )
    {
        List<GUID> ids = new ArrayList<>();
        for( PersistenceEntry child : persistence.resolve( FOLDER ).getChildren() )
        {
            GUID id;
            try
            {
                // Children whose name is not a GUID are skipped.
                id = GUID.valueOf( child.getName() );
            }
            catch( IllegalArgumentException ex )
            {
                // not an account
                continue;
            }
            // With a null key every account is listed.
            if( key == null || child.resolve( key.getName() ).exists() )
            {
                ids.add( id );
            }
        }
        // All IDs are collected before the iterator is returned, so the iterator does not see
        // later changes of the folder.
        return ids.iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerListener( UserEventListener listener )
    {
        listeners.add( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterListener( UserEventListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * {@inheritDoc}
     * <p>
     * The predefined fields of {@link UsersAndGroups} are known also before they are registered.
     */
    @Override
    public List<UserField<?>> getAllFields()
    {
        List<UserField<?>> fields = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        List<UserField<?>> all = new ArrayList<>( UsersAndGroups.getFieldsForRegistration() );
        for( UserField<?> field : ServerPluginManager.getInstance().get( UserField.class ) )
        {
            all.add( field );
        }
        // Predefined fields come before plugin fields and the first field for each key wins, so a
        // plugin field cannot replace a predefined one.
        for( UserField<?> field : all )
        {
            if( keys.add( field.getKey() ) )
            {
                fields.add( field );
            }
        }
        return fields;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public <T> UserField<T> getField( String id )
    {
        for( UserField<?> field : getAllFields() )
        {
            if( field.getKey().equals( id ) )
            {
                return (UserField<T>)field;
            }
        }
        // An unknown key gives null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResult<GUID> search( String query, List<SearchExpression> includeExpressions, List<SearchExpression> excludeExpressions, int maxResults,
                                      SearchID searchID )
    {
        SearchCommand command = new TextSearchCommandBuilder( engine, query ).build();
        if( includeExpressions != null )
        {
            command.getSearchExpression().addAll( includeExpressions );
        }
        // Each exclude expression runs as its own search, and its hits are filtered out of the
        // main result.
        if( excludeExpressions != null && !excludeExpressions.isEmpty() )
        {
            Set<GUID> excluded = new HashSet<>();
            for( SearchExpression expression : excludeExpressions )
            {
                excluded.addAll( engine.simpleSearch( new SearchCommand( expression ) ) );
            }
            command.addFilter( id -> !excluded.contains( id ) );
        }
        command.setResultLimit( maxResults );
        command.setID( searchID );
        return engine.search( command );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserAccount findActiveUserAccount( String loginName, String idkey )
    {
        // An empty login name returns null without a search.
        if( StringFunctions.isEmpty( loginName ) )
        {
            return null;
        }
        LoginSettings settings = new LoginSettings( idkey, loginName );
        for( GUID id : engine.simpleSearch( new SearchCommand( TAG_LOGINNAME, SearchTermOperator.Equals, loginName ) ) )
        {
            // Only active accounts count, and the first match in the order of the index is
            // returned.
            UserAccount account = getUserAccount( id, false );
            if( account != null && account.getLoginSettings().contains( settings ) )
            {
                return account;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return engine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LoginSettings> findConflictingLoginSettings( GUID id )
    {
        UserAccount account = load( id );
        // An unknown ID gives an empty list.
        return account == null ? new ArrayList<>() : findConflicts( id, account.getLoginSettings() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAccountFileSize( GUID id )
    {
        return entry( id ).size();
    }

    /**
     * The accounts of the persistence as the data of the search index.
     */
    private class AccountDataCache implements SearchDataCache<GUID>
    {
        @Override
        public Iterator<GUID> iterator()
        {
            return getIteratorOverUserAccountIDs( null );
        }

        @Override
        public Map<String, Object> getCacheEntry( GUID id )
        {
            UserAccount account;
            try
            {
                account = load( id );
            }
            catch( RuntimeException ex )
            {
                // a damaged account file does not stop the index of the others
                LogManager.getApplicationLogger().error( ex );
                return null;
            }
            // Null for an ID whose entry no longer exists.
            return account == null ? null : tagValues( account );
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

    /**
     * The login processor of an account that is not bound to a session.
     */
    private static class AccountLoginProcessor extends LoginProcessor
    {
        private final GUID accountID;

        /**
         * Create the processor.
         *
         * @param accountID the ID of the account
         */
        AccountLoginProcessor( GUID accountID )
        {
            this.accountID = accountID;
        }

        @Override
        public GUID getUserAccountID()
        {
            return accountID;
        }
    }
}
