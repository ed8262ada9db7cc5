package com.inet.config.structure.core;

import com.inet.annotations.InternalApi;

/**
 * Provides the structure of the system settings of the core. Its package also holds the core's images, for example
 * the company logo.
 */
@InternalApi
public class CoreSystemStructureProvider {
}
