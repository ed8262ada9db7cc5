package com.inet.virus.core;

/**
 * Default API class to get the VirusScanner implementations. It's a singleton class and the creation is performed by the getInstance
 * method.
 */
public class VirusScannerFactory
{
    /**
     * This engine is never initialized here, so getScanner returns null until init runs on it.
     */
    private VirusScannerEngine config = null;

    private static VirusScannerFactory instance = null;

    /**
     * Default class constructor
     */
    private VirusScannerFactory()
    {
        this.config = new VirusScannerEngine();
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
        return this.config.getProvider();
    }
    
}
