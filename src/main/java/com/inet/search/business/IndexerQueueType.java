package com.inet.search.business;

/**
 * JMS queue settings for the indexer.
 */
public interface IndexerQueueType
{
  /**
   * Destination type
   */
  static final String QUEUE_TYPE = "javax.jms.Queue";

  /**
   * Queue name
   */
  static final String QUEUE_INDEXER = "queue/iwebos/indexer";

  /**
   * Queue name
   */
  static final String QUEUE_VIRUS_SCANNER = "queue/iwebos/virus/scanner";

}
