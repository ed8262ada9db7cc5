package com.inet.search.configure;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * This is the root bean of the digester.
 */
public class IndexerConfiguration
    implements Serializable
{
  /**
   * The default configuration file.
   */
  public static final String DEFAULT_CONFIG_PATH = "META-INF/indexer-handler-provider.xml";

  /**
   * Version for serializable.
   */
  private static final long serialVersionUID = 3627396340699120823L;

  /**
   * Contains the plugin configurations.
   */
  private List<PluginConfiguration> pluginConfigurations;

  /**
   * Contains the analyzer configurations.
   */
  private List<AnalyzerConfiguration> analyzerConfigurations;

  /**
   * Contains the application configurations.
   */
  private List<ApplicationConfiguration> applicationConfigurations;

  /**
   * @return a list of provider
   */
  public List<PluginConfiguration> getPluginConfigurations()
  {
    // Stays null until the digester adds a provider, so callers must check for null when the file
    // has none.
    return pluginConfigurations;
  }

  /**
   * @param pluginConfigurations the list for digester
   */
  public void setPluginConfigurations(List<PluginConfiguration> pluginConfigurations)
  {
    this.pluginConfigurations = pluginConfigurations;
  }

  /**
   * @param configuration the property
   */
  public void addPluginConfiguration(PluginConfiguration configuration)
  {
    if (pluginConfigurations == null)
    {
      // The list is created lazily on the first add.
      pluginConfigurations = new Vector<PluginConfiguration>();
    }

    // Entries keep file order, and duplicates are kept.
    pluginConfigurations.add(configuration);
  }

  /**
   * @return the list
   */
  public List<AnalyzerConfiguration> getAnalyzerConfigurations()
  {
    // Stays null when the file has no analyzer element.
    return analyzerConfigurations;
  }

  /**
   * @param analyzerConfigurations the list for digester
   */
  public void setAnalyzerConfigurations(List<AnalyzerConfiguration> analyzerConfigurations)
  {
    this.analyzerConfigurations = analyzerConfigurations;
  }

  /**
   * @param configuration the analyzer
   */
  public void addAnalyzerConfiguration(AnalyzerConfiguration configuration)
  {
    if (analyzerConfigurations == null)
    {
      // The list is created lazily on the first add.
      analyzerConfigurations = new Vector<AnalyzerConfiguration>();
    }

    analyzerConfigurations.add(configuration);
  }

  /**
   * @return the list
   */
  public List<ApplicationConfiguration> getApplicationConfigurations()
  {
    // Stays null when the file has no application element.
    return applicationConfigurations;
  }

  /**
   * @param applicationConfigurations the list for digester
   */
  public void setApplicationConfigurations(List<ApplicationConfiguration> applicationConfigurations)
  {
    this.applicationConfigurations = applicationConfigurations;
  }

  /**
   * @param configuration the application
   */
  public void addApplicationConfiguration(ApplicationConfiguration configuration)
  {
    if (applicationConfigurations == null)
    {
      // The list is created lazily on the first add.
      applicationConfigurations = new Vector<ApplicationConfiguration>();
    }

    // Entries keep file order, and duplicates are kept.
    applicationConfigurations.add(configuration);
  }
}
