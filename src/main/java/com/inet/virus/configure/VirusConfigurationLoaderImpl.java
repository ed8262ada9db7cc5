/*
 * Opens the virus scanner configuration as a classpath resource through this class's own class
 * loader. It stores the stream in the inherited field in and returns it.
 */
package com.inet.virus.configure;

import com.inet.search.configure.ConfigurationLoader;
import com.inet.search.exception.IndexerException;

import java.io.InputStream;

/**
 * Loads the virus scanner configuration from the classpath.
 * 
 * @see ConfigurationLoader
 */
public class VirusConfigurationLoaderImpl extends ConfigurationLoader
{

    /**
     * @see ConfigurationLoader#openConfigurationStream()
     */
    public InputStream openConfigurationStream() throws IndexerException
    {
        in = getClass().getClassLoader().getResourceAsStream("META-INF/virus-scanner-provider.xml");
        
        // getResourceAsStream returns null rather than throwing when the resource is absent, so
        // this check turns that case into an IndexerException.
        if (in == null)
        {
            throw new IndexerException("Could not locate configuration file in META-INF/virus-scanner-provider.xml");
        }
        
        return in;
    }
 
}
