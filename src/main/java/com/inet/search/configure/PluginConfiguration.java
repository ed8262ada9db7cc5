package com.inet.search.configure;

import java.io.Serializable;

/**
 * Configuration of a provider entry: the extractor for a list of extensions.
 */
public class PluginConfiguration
  implements Serializable
{

  /**
   * Version for serializable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The class of the extractor.
   */
  private String extractor;

  /**
   * The extensions, e.g. "html,htm".
   */
  private String extension;

  /**
   * @return the extractor
   */
  public String getExtractor()
  {
    return extractor;
  }

  /**
   * @param extractor the extractor
   */
  public void setExtractor(String extractor)
  {
    this.extractor = extractor;
  }

  /**
   * @return the extension
   */
  public String getExtension()
  {
    // One string holding a comma-separated list, for example "html,htm"; this class does not split
    // it.
    return extension;
  }

  /**
   * @param extension the extension
   */
  public void setExtension(String extension)
  {
    this.extension = extension;
  }
}
