package com.inet.virus.core;

import com.inet.base.logging.INetLogger;

/**
 * Default API class to get the VirusScanner implementations. It's a singleton class and the creation is performed by the getInstance
 * method.
 */
public class VirusScannerFactory
{
    private final static INetLogger logger = INetLogger.getLogger(VirusScannerFactory.class);

    /**
     * The engine, initialized from the default settings when the factory is created; getScanner returns
     * null when that failed.
     */
    private VirusScannerEngine engine = null;

    private static VirusScannerFactory instance = null;

    /**
     * Default class constructor
     */
    private VirusScannerFactory()
    {
        this.engine = new VirusScannerEngine();
        try
        {
            this.engine.init();
        }
        catch (VirusException ex)
        {
            logger.error("Could not initialize the virus scanner, message: [" + ex.getMessage() + "]", ex);
        }
    }

    /**
     * Get the single created instance, or create it in other cases.
     * 
     * @return the Singleton instance
     */
    public static VirusScannerFactory getInstance()
    {
        // Lazy creation is unsynchronized, so concurrent first calls may build separate instances.
        if (instance == null)
        {
            instance = new VirusScannerFactory();
        }
        return instance;
    }
    
    /**
     * Get the scanner provider of the engine.
     * 
     * @return the scanner provider
     */
    public VirusScanner getScanner()
    {
        return this.engine.getProvider();
    }
    
}
