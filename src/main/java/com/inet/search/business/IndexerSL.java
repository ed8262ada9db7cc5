package com.inet.search.business;

import javax.ejb.Local;

import org.jboss.annotation.ejb.Producer;

/**
 * Local producer interface of the indexer.
 */
@Local
@Producer
public interface IndexerSL
{

  /**
   * Indexes a document from metadata and content.
   *
   * @param document    data as bytes
   * @param content     extracted data as bytes
   * @param analyzerKey key of analyzer
   * @param indexerKey  key of indexer
   */
  void index(byte[] document, byte[] content, String analyzerKey, String indexerKey);

  /**
   * Indexes a document from metadata and content.
   *
   * @param document    data as bytes
   * @param content     extracted data as bytes
   * @param analyzerKey key of analyzer
   * @param fileKey     key of the file
   * @param indexerKey  key of indexer
   */
  void update(String fileKey, byte[] document, byte[] content, String analyzerKey, String indexerKey);

  /**
   * Deletes a file from the index.
   *
   * @param indexerKey key of indexer
   * @param fileKey    key of the file
   */
  void delete(String indexerKey, String fileKey);

}
