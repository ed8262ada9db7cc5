package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * {@link Preferences} that wrap other preferences, for example the user or system root of the Java preferences.
 */
@InternalApi
public class WrappedPeferences extends AbstractPreferences {

    private final Preferences wrapped;

    /**
     * Create the root node that wraps the given preferences.
     *
     * @param wrapped the wrapped preferences
     */
    public WrappedPeferences( @Nonnull Preferences wrapped ) {
        // AbstractPreferences requires a null parent and an empty name for the root node.
        super( null, "" );
        this.wrapped = wrapped;
    }

    /**
     * Create a child node that wraps the child of the same name of the parent's wrapped preferences.
     *
     * @param parent the parent node
     * @param name the name of the child
     */
    private WrappedPeferences( @Nonnull WrappedPeferences parent, @Nonnull String name ) {
        super( parent, name );
        // Child nodes mirror the tree of the wrapped preferences; node creates the wrapped child
        // if it does not exist yet.
        this.wrapped = parent.wrapped.node( name );
    }

    @Override
    protected void putSpi( String key, String value ) {
        wrapped.put( key, value );
    }

    @Override
    protected String getSpi( String key ) {
        // With a null default, a missing key comes back as null, which AbstractPreferences treats
        // as absent and then answers with the caller's default.
        return wrapped.get( key, null );
    }

    @Override
    protected void removeSpi( String key ) {
        wrapped.remove( key );
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException {
        wrapped.removeNode();
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException {
        return wrapped.keys();
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException {
        return wrapped.childrenNames();
    }

    @Override
    protected AbstractPreferences childSpi( String name ) {
        // Each child wraps the child of the same name under this node's wrapped preferences, so
        // both trees keep the same shape.
        return new WrappedPeferences( this, name );
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
        wrapped.sync();
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
        wrapped.flush();
    }
}
