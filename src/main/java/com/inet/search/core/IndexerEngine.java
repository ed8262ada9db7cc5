/*
 * Reads a configuration stream, parses it with IndexerDigester, and uses reflection to build three
 * lists: extractor plugins tied to file extensions, named Lucene analyzers, and named applications
 * that pair a DocumentHandler with an IQuery. Every init overload ends in initInternal, and the
 * two that work through a loader store it so a later no-argument init reuses it. Lookups belong
 * after a successful init: getProvider, getApplication and getApplications iterate lists that stay
 * null until their section is configured, while getAnalyzer falls back to a StandardAnalyzer.
 * destroy empties the lists without discarding them.
 */
package com.inet.search.core;

import com.inet.base.logging.INetLogger;
import com.inet.search.configure.AnalyzerConfiguration;
import com.inet.search.configure.ApplicationConfiguration;
import com.inet.search.configure.ConfigurationLoader;
import com.inet.search.configure.IndexerConfiguration;
import com.inet.search.configure.IndexerConfigurationLoaderImpl;
import com.inet.search.configure.IndexerDigester;
import com.inet.search.configure.PluginConfiguration;
import com.inet.search.core.extraction.Extractor;
import com.inet.search.core.query.IQuery;
import com.inet.search.exception.IndexerException;
import com.inet.search.handler.DocumentHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.xml.sax.SAXException;

public class IndexerEngine {
    static final INetLogger logger = INetLogger.getLogger(IndexerEngine.class);

    /**
     * Each list is rebuilt by initInternal in configuration order, one entry per configured item.
     * A list stays null, or keeps its entries from an earlier init, when the configuration has no
     * such section.
     */
    private Vector<PluginContainer>      plugins;
    private Vector<AnalyzerContainer>    analyzers;
    private Vector<ApplicationContainer> applications;
    
    /**
     * Holds the most recently parsed configuration; initInternal replaces it on every call before
     * any class is instantiated, so it is replaced even if a later step fails.
     */
    private IndexerConfiguration  config;

    /**
     * Set by init(ConfigurationLoader) and by the no-argument init, so repeated no-argument calls
     * reread the same loader.
     */
    private ConfigurationLoader configurationLoader;
    
    /**
     * Initializes the engine from the configured loader, creating a default one if none is set.
     * @throws IndexerException
     */
    public void init() throws IndexerException {
        // A default loader is created only when none has been stored, so one passed earlier to
        // init(ConfigurationLoader) takes precedence.
        if (configurationLoader==null) {
            configurationLoader = new IndexerConfigurationLoaderImpl();
        }
        init(configurationLoader);
    }
    
    /**
     * @param configfile path of the configuration file
     * @throws IndexerException
     */
    public void init(String configfile) throws IndexerException {
        InputStream is= null;
        // The stream is closed in the finally block whether or not parsing succeeds, and a close
        // failure is ignored. Only a missing file is logged and wrapped here; parse errors already
        // arrive as IndexerException.
        try {
            is = new FileInputStream(configfile);
            init(is);
        } 
        catch (FileNotFoundException e) {
            logger.error("Could not create instance, message: ["+e.getMessage()+"]", e);
            throw new IndexerException(e);
        } finally {
            if(is!=null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * @param configStream
     * @throws IndexerException 
     */
    public void init(InputStream configStream) throws IndexerException {
        initInternal(configStream);
    }
    
    public void init(ConfigurationLoader configLoader) throws IndexerException {
        try {
            // The loader is stored before it opens its stream, so the finally block closes the
            // stream through the same loader even when opening or parsing throws.
            this.configurationLoader = configLoader;
            initInternal(this.configurationLoader.openConfigurationStream());
        } finally {
            configurationLoader.closeConfigurationStream();
        }
        
    }

    /**
     * Parses the configuration and instantiates the configured plugins, analyzers and applications.
     * @param configStream
     * @throws IndexerException
     */
    private synchronized void initInternal(InputStream configStream) throws IndexerException {
        // Synchronized so that concurrent init calls parse and rebuild the lists one at a time;
        // the lookup methods are not synchronized and read whatever lists are present.
        try {
            IndexerDigester digester = new IndexerDigester();
            config      = (IndexerConfiguration)digester.parse(configStream);
            // Configured class names are resolved through this class's loader and initialized on
            // load; each is instantiated with its no-argument constructor and cast to the expected
            // type.
            ClassLoader classloader = this.getClass().getClassLoader();
            
            // Initialize plugins
            if (config.getPluginConfigurations()!=null) {
                Iterator<PluginConfiguration> itr = config.getPluginConfigurations().iterator();
                plugins    = new Vector<PluginContainer>(config.getPluginConfigurations().size());
                while(itr.hasNext()) {
                    PluginConfiguration pluginConfig = itr.next();
                    Extractor extractor   = (Extractor)Class.forName(pluginConfig.getExtractor(), true, classloader).newInstance();
                    PluginContainer p       = new PluginContainer();
                    // Stored lowercased so that getProvider, which lowercases its argument,
                    // matches regardless of case: "PDF" configured and "pdf" requested still
                    // match.
                    p.setExtension(pluginConfig.getExtension().toLowerCase());
                    p.setExtractor(extractor);
                    plugins.add(p);
                }
            }
            
            // Initialize analyzers
            if (config.getAnalyzerConfigurations()!=null) {
                Iterator<AnalyzerConfiguration> itr = config.getAnalyzerConfigurations().iterator();
                analyzers   = new Vector<AnalyzerContainer>(config.getAnalyzerConfigurations().size());
                while(itr.hasNext()) {
                    AnalyzerConfiguration analyzerConfig = itr.next();
                    AnalyzerContainer p       = new AnalyzerContainer();
                    p.setAnalyzer((Analyzer)Class.forName(analyzerConfig.getProvider(), true, classloader).newInstance());
                    // Boolean.parseBoolean is true only for "true" in any letter case; a missing
                    // value or any other text leaves the analyzer non-standard.
                    if (Boolean.parseBoolean(analyzerConfig.getStandard())){
                        p.setStandard(true);
                    }else{
                        p.setStandard(false);
                    }
                    p.setName(analyzerConfig.getName());
                    analyzers.add(p);
                }
            }
            
            // initialize applications
            if (config.getApplicationConfigurations()!=null) {
                Iterator<ApplicationConfiguration> itr = config.getApplicationConfigurations().iterator();
                applications    = new Vector<ApplicationContainer>(config.getApplicationConfigurations().size());
                while(itr.hasNext()) {
                	ApplicationConfiguration appConfig = itr.next();
                    ApplicationContainer p       = new ApplicationContainer();
                    p.setIndexer((DocumentHandler)Class.forName(appConfig.getIndexer(), true, classloader).newInstance());
                    p.setQuery((IQuery)Class.forName(appConfig.getQuery(), true, classloader).newInstance());
                    p.setName(appConfig.getName());
                    applications.add (p);
                }
            }
        } 
        catch (IOException ioexception) {
            throw new IndexerException(ioexception);
        } 
        catch (SAXException e) {
            throw new IndexerException(e);
        } 
        catch (InstantiationException instantiationexception) {
            throw new IndexerException(instantiationexception);
        } catch (IllegalAccessException e) {
            throw new IndexerException(e);
        } catch (ClassNotFoundException e) {
            throw new IndexerException(e);
        }
    }

    /**
     * @param extension
     * @return the plugin whose extension list contains the given extension, or null
     */
    public PluginContainer getProvider(String extension) {
        // The first plugin whose comma-separated extension list holds the argument as a whole entry
        // wins. For example, "htm" matches a plugin configured with "html, htm", while "ht" or an
        // empty argument matches none.
        Iterator<PluginContainer> itr = plugins.iterator();
        while(itr.hasNext())  {
        	
            PluginContainer p = itr.next();
            // Trimming, then splitting on commas with optional spaces around them, turns " pdf ,
            // txt " into ["pdf", "txt"].
            if(Arrays.asList(p.getExtension().trim().split(" *, *")).contains(extension.toLowerCase())) {
            	
                return p;
            }
        }
        return null;
    }

    /**
     * @param name
     * @return the named analyzer, or a StandardAnalyzer if none matches
     */
    public Analyzer getAnalyzer(String name) {
        // A null or empty name, or a configuration without analyzers, gives a fresh StandardAnalyzer
        // without looking at the configured analyzers.
        if(name==null||name.length()==0||analyzers==null) {
            return new StandardAnalyzer();
        }
        Iterator<AnalyzerContainer> itr = analyzers.iterator();
        while(itr.hasNext())  {
            AnalyzerContainer analyzer  = itr.next();
            // Names compare case-insensitively and the first configured match wins, so a later
            // analyzer with a duplicate name is never returned.
            if(analyzer.getName().equalsIgnoreCase(name)) {
                return analyzer.getAnalyzer();
            }
        }
        // An unknown name gets a new StandardAnalyzer on each call rather than a shared instance.
        return new StandardAnalyzer();
    }

    /**
     * Return the application container whose name matches the part of name before any ':'
     * @return
     *      object ApplicationContainer 
     */
    public ApplicationContainer getApplication(String name) {

        String applicationName = name;
        
        // Only a colon after the first character splits the name: "mail:inbox" looks up "mail",
        // while ":inbox" is compared whole.
        if (name.indexOf(":") > 0 ) {
            applicationName = name.split(":")[0];
        }  
        
        Iterator<ApplicationContainer> itr = applications.iterator();
        while(itr.hasNext())  {
            ApplicationContainer application = itr.next();
            // Case-insensitive, and the first match wins; null comes back when no application has
            // that name.
            if(application.getName().equalsIgnoreCase(applicationName)){
                return application;
            }
        }
        return null;
    }

    /**
     * Return a list of application names of all configured applications
     * @return
     *       A list of application names
     */
    public String[] getApplications() {
        // Names come back in configuration order; after destroy the array is empty.
        String[] list = new String [applications.size()];
        for (int i = 0; i < applications.size(); i++) {            
            list[i] = applications.get(i)
                    .getName();

        }
        return list;
    }
   
    /**
     * The lists are emptied but left non-null, so later lookups return null or an empty array
     * until a new init refills them.
     */
    public void destroy(){
        if(plugins!=null)    plugins.clear();
        if(analyzers!=null)  analyzers.clear();
        if(applications!=null)   applications.clear();;
    }
}
