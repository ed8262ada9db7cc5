/*
 * Backs java.util.prefs nodes with persistence entries below "preferences", and each node maps to
 * one entry whose keys and values live in a PreferencesStore. Stores are kept in a static cache
 * keyed by the node's absolute path, so all PersistencePreferences objects for the same path share
 * one store. Changes reach the entry only when the store is flushed: on flush calls, on cache
 * timeout, at shutdown and on sync. The user scope has no entry. isUserNode returns true for it,
 * its children get no entry either, and any call that needs the entry fails through requireEntry.
 */
package com.inet.persistence.spi;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.error.ErrorCode;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;

/**
 * Preferences stored in the persistence folder.
 */
public class PersistencePreferences extends AbstractPreferences
{

    private static final MemoryStoreMap<String, PreferencesStore> cache = new MemoryStoreMap<>();
    static
    {
        cache.setTimeout( 60, false );
        // A store that times out is flushed first, so its pending changes are written before it
        // leaves the cache.
        cache.addTimeoutListener( new CacheTimeoutListener<String, PreferencesStore>()
        {

            @Override
            public void timeout( String key, PreferencesStore preferencesStore )
            {
                preferencesStore.flush();
            }
        } );
        // Flushes every cached store at shutdown, since unflushed changes exist only in memory.
        ShutdownManager.add( new ShutdownFinalizer()
        {

            @Override
            public void onShutdown()
            {
                for( Map.Entry<String, PreferencesStore> pref : cache.entrySet() )
                {
                    pref.getValue().flush();
                }
            }
        } );
    }

    private final PersistenceEntry entry;

    /**
     * Create a new instance.
     * 
     * @param persistence the persistence used for the preferences. User scoped preferences will
     *            return the global scope.
     * @param user true to use user scope, false for global scope preferences
     */
    public PersistencePreferences( Persistence persistence, boolean user )
    {
        super( null, "" );
        // Only the global scope gets an entry; a null entry marks the user scope.
        this.entry = user ? null : persistence.resolve( "preferences" );
    }

    private PersistencePreferences( @Nonnull PersistencePreferences parent, @Nonnull String name )
    {
        super( parent, name );
        if( parent.entry != null )
        {
            this.entry = parent.entry.resolve( name );
            // A new store for an entry with no value marks itself dirty and flushes in its
            // constructor, which writes an empty map and so creates the entry. A store already
            // cached for this path is reused instead.
            nodeStore(); // this methods creates the entry
        }
        else
        {
            this.entry = null;
        }
    }

    @Override
    public boolean isUserNode()
    {
        return entry == null;
    }

    private PersistenceEntry requireEntry()
    {
        if( entry == null )
        {
            // BackingStoreException is checked and this method declares no throws, so it is raised
            // through ErrorCode.throwAny.
            ErrorCode.throwAny( new BackingStoreException( "Preferences user scope can not be read." ) );
        }
        return entry;
    }

    @Nonnull
    private PreferencesStore nodeStore()
    {
        // Keyed by absolutePath, such as "/a/b", so nodes with the same path share one store.
        PreferencesStore store = cache.get( absolutePath() );
        if( store == null )
        {
            store = new PreferencesStore( requireEntry() );
            cache.put( absolutePath(), store );
        }
        return store;
    }

    @Override
    protected void putSpi( String key, String value )
    {
        nodeStore().putValue( key, value );
    }

    @Override
    protected String getSpi( String key )
    {
        return nodeStore().getValue( key );
    }

    @Override
    protected void removeSpi( String key )
    {
        nodeStore().removeValue( key );
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException
    {
        String path = absolutePath();
        cache.remove( path );
        // The trailing '/' keeps siblings with a common prefix: removing "/a" drops the cached
        // "/a/b" but not "/ab".
        String scan = path + '/';
        for( Iterator<String> it = cache.keySet().iterator(); it.hasNext(); )
        {
            if( it.next().startsWith( scan ) )
            {
                it.remove();
            }
        }
        entry.deleteTree();
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException
    {
        PreferencesStore store = nodeStore();
        Set<String> keys = store.keys();
        // keys() is the store's live key set, so it is copied into a new array.
        return keys.toArray( new String[keys.size()] );
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException
    {
        List<PersistenceEntry> entries = requireEntry().getChildren();
        String[] names = new String[entries.size()];
        for( int i = 0; i < names.length; i++ )
        {
            // Names come from the entries below this node, not from the cache, so only children
            // present in storage are listed.
            names[i] = entries.get( i ).getName();
        }
        return names;
    }

    @Override
    protected AbstractPreferences childSpi( String name )
    {
        return new PersistencePreferences( this, name );
    }

    @Override
    protected void syncSpi() throws BackingStoreException
    {
        PreferencesStore store = cache.get( absolutePath() );
        if( store != null )
        {
            store.flush();
        }
        // Dropping the store after the flush makes the next access load it again from the entry.
        cache.remove( absolutePath() );
    }

    @Override
    protected void flushSpi() throws BackingStoreException
    {
        // If no store is cached, nodeStore loads one first, so a flush can also read the entry.
        nodeStore().flush();
    }
}
