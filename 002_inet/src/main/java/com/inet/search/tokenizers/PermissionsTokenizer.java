package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer for the permissions of a user or group; the tokens are the permission keys.
 */
@InternalApi
public class PermissionsTokenizer implements SearchTokenizer
{
    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Set<String> tokens( @Nullable Object value, int type )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
