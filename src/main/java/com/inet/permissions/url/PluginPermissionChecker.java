package com.inet.permissions.url;

import com.inet.annotations.InternalApi;

import java.net.URL;

/**
 * Extension that can allow report locations in addition to the configured ones.
 */
@InternalApi
public interface PluginPermissionChecker
{

    /**
     * Check whether the given report location is allowed.
     *
     * @param url the location of the report
     * @return true, if the location is allowed; false to leave the decision to the other checks
     */
    boolean checkReportLocation( URL url );
}
