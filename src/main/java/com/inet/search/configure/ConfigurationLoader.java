package com.inet.search.configure;

import com.inet.search.exception.IndexerException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for loading the configuration stream.
 */
public abstract class ConfigurationLoader
{
  /**
   * The currently opened configuration stream.
   */
  protected InputStream in;

  /**
   * Opens the configuration stream.
   *
   * @return the opened stream
   * @throws IndexerException if the stream could not be opened
   */
  abstract public InputStream openConfigurationStream() throws IndexerException;

  /**
   * Closes the configuration stream if it is open.
   *
   * @throws IndexerException if closing fails
   */
  public void closeConfigurationStream() throws IndexerException
  {
    try
    {
      // Closing twice is harmless, because the field is cleared after the first close.
      if (in != null)
      {
        in.close();
        in = null;
      }
    }
    catch (IOException e)
    {
      // The IO failure is wrapped so callers only deal with IndexerException.
      throw new IndexerException(e);
    }
  }
}
