package com.inet.search.configure;

import java.io.Serializable;

/**
 * Configuration of an analyzer entry.
 */
public class AnalyzerConfiguration
  implements Serializable
{

  /**
   * Version for serializable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The name (language) of the analyzer.
   */
  private String name;

  /**
   * The class of the analyzer.
   */
  private String provider;

  /**
   * "true" for the standard analyzer.
   */
  private String standard;

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name the name
   */
  public void setName(String name)
  {
    // Stored as given; no check or trimming happens here, and null is accepted.
    this.name = name;
  }

  /**
   * @return the provider
   */
  public String getProvider()
  {
    return provider;
  }

  /**
   * @param provider the provider
   */
  public void setProvider(String provider)
  {
    this.provider = provider;
  }

  /**
   * @return the standard flag
   */
  public String getStandard()
  {
    // Returned as the raw string, for example "true"; no conversion to boolean happens in this
    // class.
    return standard;
  }

  /**
   * @param standard the standard flag
   */
  public void setStandard(String standard)
  {
    this.standard = standard;
  }
}
