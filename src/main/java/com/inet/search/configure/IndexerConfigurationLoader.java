package com.inet.search.configure;

import com.inet.search.exception.IndexerException;

import java.io.InputStream;

/**
 * This interface defines methods for loading an instance of
 * IndexerConfiguration.
 */
public interface IndexerConfigurationLoader {

  /**
   * This method returns an stream containing the IndexerConfiguration.
   * 
   * @return the configuration stream
   * @throws IndexerException
   */
  public InputStream openConfigurationStream() throws IndexerException;

  /**
   * This method closes the stream obtained by openConfigurationStream.
   * 
   * @throws IndexerException
   */
  public void closeConfigurationStream() throws IndexerException;
}
