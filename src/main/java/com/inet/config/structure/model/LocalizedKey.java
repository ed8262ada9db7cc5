package com.inet.config.structure.model;

import com.inet.annotations.InternalApi;

/**
 * A key together with its translation for the user interface.
 */
@InternalApi
public class LocalizedKey {
}
