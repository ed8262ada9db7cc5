package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.config.ModulePriority;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * Information that the remote GUI shows about the application: its priority, title and logo.
 */
@InternalApi
public class RemoteGuiInformation {

    private final ModulePriority priority;

    private final String title;

    /**
     * The only mutable field. It is null until setLogoURL is called and may be set back to null.
     */
    private URL logoURL;

    /**
     * Create a new instance.
     *
     * @param priority the priority of the module
     * @param title the title of the application
     */
    public RemoteGuiInformation( ModulePriority priority, String title ) {
        // Both values are stored as given, without null checks.
        this.priority = priority;
        this.title = title;
    }

    /**
     * Get the URL of the logo.
     *
     * @return the URL or null
     */
    @Nullable
    public URL getLogoURL() {
        return logoURL;
    }

    /**
     * Set the URL of the logo.
     *
     * @param logoURL the URL or null
     */
    public void setLogoURL( @Nullable URL logoURL ) {
        this.logoURL = logoURL;
    }
}
