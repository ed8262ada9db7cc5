package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;
import com.inet.persistence.Persistence;

import javax.annotation.Nullable;

/**
 * Service that creates a {@link Persistence} for a persistence URI. Implementations are found with
 * {@link java.util.ServiceLoader}.
 */
@InternalApi
public interface PersistenceFactory {

    /**
     * Create the persistence for the given URI.
     *
     * @param persistenceURI the URI of the persistence
     * @return the persistence, or null if this factory does not handle the URI
     */
    @Nullable
    Persistence createPersistence( String persistenceURI );
}
