package com.inet.plugin;

import com.inet.annotations.InternalApi;

/**
 * An extension that is identified by a unique name among the extensions of the same type.
 */
@InternalApi
public interface NamedExtension {

    /**
     * Get the unique name of this extension.
     *
     * @return the name of the extension
     */
    String getExtensionName();
}
