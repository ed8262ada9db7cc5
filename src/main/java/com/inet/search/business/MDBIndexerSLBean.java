/*
 * Lets callers place indexer requests inside a container transaction by sending them through the
 * JBoss producer proxy of IndexerSL. A call on that proxy becomes a message on the indexer queue,
 * where IndexerSLBean handles it later. Each method opens the producer connection, sends one call,
 * and closes the connection in a finally block. JMS failures are wrapped in the application's
 * EJBException.
 */
package com.inet.search.business;

import com.inet.base.ejb.exception.EJBException;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.JMSException;

import org.jboss.annotation.JndiInject;
import org.jboss.ejb3.mdb.ProducerManager;
import org.jboss.ejb3.mdb.ProducerObject;

/**
 * Stateless bean that sends indexer requests through the producer.
 */
@TransactionManagement(TransactionManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
@Stateless
public class MDBIndexerSLBean
    implements MDBIndexerSL
{

  /**
   * Producer manager of the indexer bean.
   */
  private ProducerManager localManager;

  /**
   * The indexer producer.
   */
  private IndexerSL indexerBean;

  /**
   * JBoss internal.
   *
   * @param indexer the {@link com.inet.search.business.IndexerSL} set locally
   */
  @JndiInject(jndiName = "com.inet.search.business.IndexerSL")
  public void setLocal(IndexerSL indexer)
  {
    // setLocal must run before any other method, otherwise localManager is null.
    this.indexerBean = indexer;
    // The injected proxy implements ProducerObject, and its manager controls the JMS connection
    // used to send calls.
    this.localManager = ((ProducerObject) indexerBean).getProducerManager();
  }

  /**
   * {@inheritDoc}
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void delete(String indexKey, String fileKey)
      throws EJBException
  {
    try
    {
      // The connection has to be opened before the proxy call, because that call is sent as a
      // message.
      localManager.connect();
      try
      {
        indexerBean.delete(indexKey, fileKey);
      }
      finally
      {
        // Closing in finally releases the connection even when sending throws, and a JMSException
        // from close is handled by the outer catch.
        localManager.close();
      }
    }
    catch (JMSException e)
    {
      // A JMSException from connect, send or close is wrapped, so callers deal with one exception
      // type.
      throw new EJBException("Could not delete data from indexer", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void update(String fileKey, byte[] document, byte[] content, String analyzerKey, String indexerKey)
      throws EJBException
  {
    try
    {
      localManager.connect();
      try
      {
        indexerBean.update(fileKey, document, content, analyzerKey, indexerKey);
      }
      finally
      {
        localManager.close();
      }
    }
    catch (JMSException e)
    {
      throw new EJBException("Could not delete data from indexer", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void index(byte[] document, byte[] content, String analyzerKey, String indexerKey)
      throws EJBException
  {
    try
    {
      localManager.connect();
      try
      {
        // This returns once the message is sent; the indexing itself happens later in the
        // consumer.
        indexerBean.index(document, content, analyzerKey, indexerKey);
      }
      finally
      {
        localManager.close();
      }
    }
    catch (JMSException e)
    {
      throw new EJBException("Could not delete data from indexer", e);
    }
  }

}
