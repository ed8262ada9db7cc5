package com.inet.virus.core;

import com.inet.base.logging.INetLogger;
import com.inet.search.configure.ConfigurationLoader;
import com.inet.search.exception.IndexerException;
import com.inet.virus.configure.VirusConfiguration;
import com.inet.virus.configure.VirusConfigurationLoaderImpl;
import com.inet.virus.configure.VirusDigester;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * The virus-scanner engine that handles one virus-scanner provider technology. <br>
 * The methods provided by this class enable the initialization and configuration of the virus-scanner provider.
 * 
 */
public class VirusScannerEngine
{

    private final static INetLogger logger = INetLogger.getLogger(VirusScannerEngine.class);
    
    private ConfigurationLoader configurationLoader;
    
    private VirusConfiguration config;

    private VirusScanner provider;
    
    /**
     * Constructor for the VirusScannerEngine.
     */
    public VirusScannerEngine()
    {
    }

    /**
     * Initialize the engine using the configuration in the default file at classpath.
     * 
     * @throws VirusException
     */
    public void init() throws VirusException
    {
        // A loader set by an earlier init is reused; the classpath loader is created only the
        // first time.
        if (configurationLoader == null)
        {
            configurationLoader = new VirusConfigurationLoaderImpl();
        }
        
        init(configurationLoader);
    }

    /**
     * Initialize the engine using the configuration file passed by parameter.
     * 
     * @param file the path of the configuration file
     * @throws VirusException
     */
    public void init(String file) throws VirusException
    {
        // The stream opened here is closed in the finally block, even when parsing fails.
        InputStream input = null;
        
        try
        {
            input = new FileInputStream(file);
            init(input);
        }
        catch (FileNotFoundException ex)
        {
            logger.error("Could not found the file, message: [" + ex.getMessage() + "]", ex);
            throw new VirusException(ex);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ex)
                {
                    // Do nothing
                }
            }
        }
    }
    
    /**
     * Initialize the engine using the configuration in the input stream passed by parameter.
     * 
     * @param input the input stream with the configuration
     * @throws VirusException
     */
    public void init(InputStream input) throws VirusException
    {
        initInternal(input);
    }

    /**
     * Initialize the engine using the configuration loaded by the given ConfigurationLoader.
     * 
     * @param configurationLoader the configuration loader
     * @throws VirusException
     */
    public void init(ConfigurationLoader configurationLoader) throws VirusException
    {
        try
        {
            // The loader is stored before the stream is opened, so a later init() reuses it.
            this.configurationLoader = configurationLoader;
            this.initInternal(this.configurationLoader.openConfigurationStream());
        }
        catch (IndexerException ex)
        {
            logger.error("Could not index the data, message: [" + ex.getMessage() + "]", ex);
            throw new VirusException(ex);
        }
        finally
        {
            try
            {
                // The loader's stream is closed whether or not initialization succeeded; close
                // errors are ignored.
                configurationLoader.closeConfigurationStream();
            }
            catch (IndexerException ex)
            {
                // Do nothing
            }
        }
    }

    /**
     * Internal Initialization method that loads the configuration from the input stream received / setting.
     * 
     * @param input the input stream that represents the configuration
     * @throws VirusException
     */
    private synchronized void initInternal(InputStream input) throws VirusException
    {
        try
        {
            VirusDigester digester = new VirusDigester();
            
            config = (VirusConfiguration) digester.parse(input);
            
            ClassLoader classLoader = this.getClass().getClassLoader();
            
            // A blank or absent provider leaves provider unchanged, so getProvider can return null
            // or an earlier instance.
            if (config.getProvider() != null && config.getProvider().trim().length() > 0)
            {
                // The provider class needs a public no-argument constructor and must implement
                // VirusScanner.
                provider = (VirusScanner) Class.forName(config.getProvider(), true, classLoader).newInstance();
                
                provider.setHost(config.getHost());
                String port = config.getPort();
                // Port and timeout are applied only when given; a non-numeric value throws
                // NumberFormatException, which is not wrapped.
                if (port != null && port.trim().length() > 0)
                {
                    provider.setPort(Integer.parseInt(port));
                }
                String timeout = config.getTimeout();
                if (timeout != null && timeout.trim().length() > 0)
                {
                    provider.setTimeout(Integer.parseInt(timeout));
                }
            }
        }
        catch (IOException ex)
        {
            throw new VirusException(ex);
        }
        catch (SAXException ex)
        {
            throw new VirusException(ex);
        }
        catch (InstantiationException ex)
        {
            throw new VirusException(ex);
        }
        catch (IllegalAccessException ex)
        {
            throw new VirusException(ex);
        }
        catch (ClassNotFoundException ex)
        {
            throw new VirusException(ex);
        }
    }

    /**
     * Destroy the VirusScannerEngine instance. If some resources have been allocated during the life cycle of the object, then this
     * method should release them.
     */
    public void destroy()
    {
    }

    /**
     * Obtains the instance of the provider that is loaded according with the configuration.
     * 
     * @return the loaded provider
     */
    public VirusScanner getProvider()
    {
        return provider;
    }

}
