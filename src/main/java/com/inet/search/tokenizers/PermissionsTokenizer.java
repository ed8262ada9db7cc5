package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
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
     * <p>
     * The value is a {@link Permission}, a permission key or a collection of them.
     */
    @Override
    @Nonnull
    public Set<String> tokens( @Nullable Object value, int type )
    {
        if( value == null )
        {
            return Collections.emptySet();
        }
        Set<String> tokens = new HashSet<>();
        // A collection is tokenized element by element, and any other value counts as a single
        // element. Nested collections are not flattened.
        for( Object permission : value instanceof Collection ? (Collection<?>)value : Collections.singleton( value ) )
        {
            // Other values use their trimmed string form, so a null element gives "null".
            // Permission keys are used as returned, without trimming.
            String key = permission instanceof Permission ? ((Permission)permission).getKey() : String.valueOf( permission ).trim();
            // Blank entries give no token, and duplicate keys collapse in the set.
            if( !key.isEmpty() )
            {
                tokens.add( key );
            }
        }
        return tokens;
    }
}
