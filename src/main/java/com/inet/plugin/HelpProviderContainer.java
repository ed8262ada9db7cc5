package com.inet.plugin;

import com.inet.annotations.InternalApi;

/**
 * The container to which the plugins add their help providers, see {@link ServerPlugin#registerHelp(HelpProviderContainer)}.
 */
@InternalApi
public class HelpProviderContainer {
}
