package com.inet.search.business;

import com.inet.base.ejb.exception.EJBException;

import javax.ejb.Local;

/**
 * Local interface that forwards indexer requests to the indexer queue.
 */
@Local
public interface MDBIndexerSL
{

  /**
   * Deletes a file from the index.
   *
   * @param indexKey key of the index
   * @param fileKey  of the file we want to delete
   * @throws com.inet.base.ejb.exception.EJBException general exception with nested exception.
   */
  void delete(String indexKey, String fileKey)
      throws EJBException;

  /**
   * Indexes a document.
   *
   * @param fileKey     general fileKey
   * @param document    data as bytes
   * @param content     extracted data as bytes
   * @param analyzerKey key of analyzer
   * @param indexerKey  key of indexer
   */
  void update(String fileKey, byte[] document, byte[] content, String analyzerKey, String indexerKey)
      throws EJBException;

  /**
   * Indexes a document.
   *
   * @param document    data as bytes
   * @param content     extracted data as bytes
   * @param analyzerKey key of analyzer
   * @param indexerKey  key of indexer
   */
  void index(byte[] document, byte[] content, String analyzerKey, String indexerKey)
      throws EJBException;

}
