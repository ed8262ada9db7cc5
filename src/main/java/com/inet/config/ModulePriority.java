package com.inet.config;

import com.inet.annotations.InternalApi;

/**
 * The priority of a module of the application, see {@link com.inet.plugin.RemoteGuiInformation}.
 */
@InternalApi
public class ModulePriority {
}
