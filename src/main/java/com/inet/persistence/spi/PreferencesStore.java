package com.inet.persistence.spi;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Store all preferences values in one String value of the entry.
 */
class PreferencesStore
{

    private final HashMap<String, String> values;

    private final PersistenceEntry entry;

    private boolean dirty;

    /**
     * Create a new instance.
     * 
     * @param entry a persistence entry
     */
    @SuppressWarnings("unchecked")
    PreferencesStore( PersistenceEntry entry )
    {
        this.entry = entry;
        HashMap<String, String> result = null;
        try
        {
            // The whole node is a single JSON object mapping key to value.
            String storedValue = entry.getString();
            if( storedValue != null )
            {
                result = new Json().fromJson( storedValue, HashMap.class );
            }
        }
        catch( Exception e )
        {
            LogManager.getApplicationLogger().debug( e );
            // use empty store
        }
        // An unreadable or missing value starts empty and dirty, so the flush below writes "{}"
        // and creates the entry.
        if( result == null )
        {
            dirty = true;
            result = new HashMap<>();
        }
        values = result;
        flush();
    }

    /**
     * Put a value for a key.
     * 
     * @param key the key, use unix path syntax
     * @param value the new value, must not be null
     */
    void putValue( @Nonnull String key, @Nonnull String value )
    {
        String oldValue = values.put( key, value );
        // Rewriting an equal value does not mark the store dirty.
        dirty |= !Objects.equals( value, oldValue );
    }

    /**
     * Get a value.
     * 
     * @param key the key, use unix path syntax
     * @return the stored value or null
     */
    @Nullable
    String getValue( @Nonnull String key )
    {
        return values.get( key );
    }

    /**
     * Remove a value.
     * 
     * @param key the key, use unix path syntax
     */
    void removeValue( @Nonnull String key )
    {
        dirty |= values.remove( key ) != null;
    }

    /**
     * All keys stored in this entry
     * 
     * @return a list, do not change
     */
    @Nonnull
    public Set<String> keys()
    {
        // Live key view of the map; it changes with later puts and removes.
        return values.keySet();
    }

    /**
     * Flush the state.
     */
    public void flush()
    {
        // dirty is never reset, so once set, every later flush rewrites the entry.
        if( dirty )
        {
            entry.setString( new Json().toJson( values ) );
        }
    }
}
