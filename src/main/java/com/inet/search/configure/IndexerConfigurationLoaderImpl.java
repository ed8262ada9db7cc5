/*
 * Opens the indexer configuration from the class loader's resources and stores the stream in the
 * inherited field so that closeConfigurationStream can close it.
 */
package com.inet.search.configure;

import com.inet.search.exception.IndexerException;

import java.io.InputStream;

/**
 * Loads the configuration file from META-INF folder.
 */
public class IndexerConfigurationLoaderImpl
    extends ConfigurationLoader
{

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream openConfigurationStream()
      throws IndexerException
  {
    in = getClass().getClassLoader().getResourceAsStream(IndexerConfiguration.DEFAULT_CONFIG_PATH);
    // A missing resource gives null, which becomes an exception, so callers never receive a null
    // stream.
    if (in == null)
    {
      throw new IndexerException("Could not locate configuration file in "
          + IndexerConfiguration.DEFAULT_CONFIG_PATH);
    }

    return in;
  }
}
