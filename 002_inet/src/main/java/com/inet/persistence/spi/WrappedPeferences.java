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
        super( null, "" );
        this.wrapped = wrapped;
    }

    @Override
    protected void putSpi( String key, String value ) {
        throw new UnsupportedOperationException( "pending" );
    }

    @Override
    protected String getSpi( String key ) {
        throw new UnsupportedOperationException( "pending" );
    }

    @Override
    protected void removeSpi( String key ) {
        throw new UnsupportedOperationException( "pending" );
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException {
        throw new UnsupportedOperationException( "pending" );
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException {
        throw new UnsupportedOperationException( "pending" );
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException {
        throw new UnsupportedOperationException( "pending" );
    }

    @Override
    protected AbstractPreferences childSpi( String name ) {
        throw new UnsupportedOperationException( "pending" );
    }

    @Override
    protected void syncSpi() throws BackingStoreException {
        throw new UnsupportedOperationException( "pending" );
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
        throw new UnsupportedOperationException( "pending" );
    }
}
