package com.inet.config.structure.provider;

import com.inet.annotations.InternalApi;

/**
 * The settings of the configuration structure as they are currently edited.
 */
@InternalApi
public class ConfigStructureSettings {
}
