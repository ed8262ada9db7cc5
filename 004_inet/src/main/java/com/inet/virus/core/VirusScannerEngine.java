package com.inet.virus.core;

import com.inet.search.configure.ConfigurationLoader;
import com.inet.search.exception.IndexerException;
import com.inet.virus.configure.VirusConfiguration;
import com.inet.virus.configure.VirusConfigurationLoaderImpl;
import com.inet.virus.configure.VirusDigester;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 *  Engine for virus scanner<br>
 * <b>Manage the initialization of the scanner service and the
 * destruction of the scanner service.</b>
 */
public class VirusScannerEngine {

	/** Debug*/
    static final Logger logger = Logger.getLogger(VirusScannerEngine.class);
    private ConfigurationLoader configurationLoader;
    private VirusConfiguration config;
    private VirusScanner provider;
    
	
	/**
	 * Initialize the engine. 	
	 * @throws VirusException
	 */
	public void init() throws VirusException{
		// A loader given earlier through init(ConfigurationLoader) is reused; the default loader
		// is built only on the first call.
		if (configurationLoader == null) {
			configurationLoader = new VirusConfigurationLoaderImpl();
        }
        init(configurationLoader);
		}

	/**
     * Initialize the engine using the specified configuration file.
     * @param configurationFileName the configuration file of the engine.
     */
    public void init(String configurationFileName) throws VirusException


	{		
        // The stream is closed here even when parsing fails; a close error is ignored so it cannot
        // hide the parse result.
        InputStream configurationStream = null;
        try {
            configurationStream = new FileInputStream(configurationFileName);
            init(configurationStream);
        } catch (FileNotFoundException e) {
			 throw new VirusException(e);
        } finally {
            if (configurationStream != null) {
                try {
                    configurationStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
	} 


	public void init(InputStream is) throws VirusException {
		initInternal(is);
	}

	
	/**
     * Initialize the engine using the specified configurationLoader.
     * @param cl the configurationLoader to use.
     */
    public void init(ConfigurationLoader cl) throws VirusException {
        // The loader is stored before opening, so a later init() reuses it. The finally block
        // always asks the loader to close its stream, and an error there replaces any error thrown
        // from the try block.
        try {
            configurationLoader = cl;
            initInternal(configurationLoader.openConfigurationStream());
        } catch (IndexerException e) {
			 throw new VirusException(e);
        } finally {
            try {
                configurationLoader.closeConfigurationStream();
            } catch (IndexerException e) {
                throw new VirusException(e);
            }
        }
		
    }
	
	/**
	 * Initialize the engine using the specified configurationStream.
	 * @param is the <code>InputStream</code> to use 
	 * @throws VirusException
	 */
	private synchronized void initInternal(InputStream is) throws VirusException 
	{
		
        try {
			// Each call replaces the whole configuration, and the method is synchronized so two
			// inits cannot interleave.
			config = (VirusConfiguration) new VirusDigester().parse(is);
			ClassLoader loader = getClass().getClassLoader();
			
			// With no provider name, provider keeps its earlier value, which is null when no init
			// has set it.
			if ((config.getProvider()!=null) && (config.getProvider().trim().length() > 0)) 
			{
				// The class is loaded through this class's loader and must have a public
				// no-argument constructor and implement VirusScanner.
				Class<?> c = Class.forName(
						config.getProvider(), true, loader);
				provider = (VirusScanner) c.newInstance();
				provider.setHost(config.getHost());
				
				String port = config.getPort();
				// Port and timeout are optional; a blank value keeps the scanner's default. A
				// non-numeric value throws NumberFormatException, which none of the catches below
				// handle.
				if (port != null && port.trim().length() > 0) {
					provider.setPort(Integer.parseInt(port));
				}
				String timeout = config.getTimeout();
				if (timeout != null && timeout.trim().length() > 0) {
					provider.setTimeout(Integer.parseInt(timeout));
				}
			}
			
		} catch (IOException e) {
			 throw new VirusException(e);
		} catch (SAXException e) {
			throw new VirusException(e);
		} catch (InstantiationException e) {
			throw new VirusException(e);
		} catch (IllegalAccessException e) {
			throw new VirusException(e);
		} catch (ClassNotFoundException e) {
			throw new VirusException(e);
		}

	}
	
	public void destroy() {
		
		
	}

	/**
	 * Return an instance of <code>VirusScanner</code>. Please invoke
	 * this method after <code>VirusScannerEngine</code> has been initialized.
	 * @return an instance of <code>VirusScanner</code>
	 */
	public VirusScanner getProvider() {
		return provider;
	}

	
}
