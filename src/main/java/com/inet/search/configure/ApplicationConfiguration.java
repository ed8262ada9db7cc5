package com.inet.search.configure;

import java.io.Serializable;

/**
 * Configuration of an application entry.
 */
public class ApplicationConfiguration
  implements Serializable
{

  /**
   * Version for serializable.
   */
  private static final long serialVersionUID = 556264268237417247L;

  /**
   * The name of the application.
   */
  private String name;

  /**
   * The indexer of the application.
   */
  private String indexer;

  /**
   * The query of the application.
   */
  private String query;

  /**
   * @return the name
   */
  public String getName()
  {
    // Filled from the name attribute of an application element by IndexerDigester.
    return name;
  }

  /**
   * @param name the name
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * @return the indexer
   */
  public String getIndexer()
  {
    // Filled from the indexer attribute of the application element.
    return indexer;
  }

  /**
   * @param indexer the indexer
   */
  public void setIndexer(String indexer)
  {
    this.indexer = indexer;
  }

  /**
   * @return the query
   */
  public String getQuery()
  {
    // Filled from the query attribute of the application element.
    return query;
  }

  /**
   * @param query the query
   */
  public void setQuery(String query)
  {
    this.query = query;
  }
}
