/*
 * Handles indexer requests that arrive as messages on the indexer queue, which the Consumer
 * annotation binds, and turns each one into an index, update or delete call. For index and update,
 * the injected service's engine looks up the extraction plugin by analyzer key and the indexing
 * application by indexer key. The language is read from the document bytes, text is extracted from
 * the content bytes, and both are merged into one Lucene document. That document goes to the
 * service together with the analyzer chosen for the language. Delete is passed straight to the
 * service.
 */
package com.inet.search.business;

import com.inet.base.logging.INetLogger;
import com.inet.magic.service.IndexerServiceManagement;
import com.inet.search.core.ApplicationContainer;
import com.inet.search.core.PluginContainer;
import com.inet.search.core.extraction.ExtractionException;
import com.inet.search.handler.DocumentHandlerException;

import javax.ejb.ActivationConfigProperty;

import org.apache.lucene.document.Document;
import org.jboss.annotation.ejb.Consumer;
import org.jboss.annotation.ejb.Depends;

/**
 * Consumer bean that processes indexer queue messages.
 */
@Consumer(
    activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType",
            propertyValue = IndexerQueueType.QUEUE_TYPE),
        @ActivationConfigProperty(propertyName = "destination",
            propertyValue = IndexerQueueType.QUEUE_INDEXER)
    }
)
public class IndexerSLBean
    implements IndexerSL
{
  /**
   * Logger.
   */
  private static INetLogger logger = INetLogger.getLogger(IndexerSLBean.class);

  /**
   * JBoss internal.
   */
  private IndexerServiceManagement serviceIndexer;

  /**
   * Setter for JBoss internal.
   *
   * @param service the {@link com.inet.magic.service.IndexerServiceManagement}
   */
  @Depends("inet:service=ServiceIndexer")
  public void setServiceIndexer(IndexerServiceManagement service)
  {
    // The container injects this before any message is handled, because every method dereferences
    // serviceIndexer.
    this.serviceIndexer = service;
  }

  /**
   * {@inheritDoc}
   */
  public void index(byte[] document, byte[] content, String analyzerKey, String indexerKey)
  {
    // Either lookup may return null for an unknown key, and the guard below then skips the request
    // without any error.
    PluginContainer analyzer = serviceIndexer.getEngine().getProvider(analyzerKey);
    ApplicationContainer indexer = serviceIndexer.getEngine().getApplication(indexerKey);

    // Indexing runs only when both lookups succeed and both byte arrays are present; otherwise the
    // message is consumed silently.
    if (analyzer != null && indexer != null && content != null && document != null)
    {
      try
      {
        String language = null;
        if (document != null)
        {
          language = indexer.getIndexer().getLanguage(document);
        }
        String data = null;
        if (content != null)
        {
          data = analyzer.getExtractor().extractText(content);
        }
        Document fields = indexer.getIndexer().getDocument(document, data);
        // The analyzer is picked by the detected language, so the same text can be tokenized
        // differently for each language.
        serviceIndexer.index(indexerKey, fields, serviceIndexer.getEngine().getAnalyzer(language));
      }
      catch (ExtractionException e)
      {
        // Failures are logged and not rethrown, so the queue message counts as consumed and is not
        // redelivered for these errors.
        logger.error("Could not extract data, message: [" + e.getMessage() + "]", e);
      }
      catch (DocumentHandlerException e)
      {
        logger.error("Could not extract data, message: [" + e.getMessage() + "]", e);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void delete(String indexerKey, String fileKey)
  {
    // No lookup or check happens here; the service receives the keys exactly as they were sent.
    serviceIndexer.delete(indexerKey, fileKey);
  }

  /**
   * {@inheritDoc}
   */
  public void update(String fileKey, byte[] document, byte[] content, String analyzerKey, String indexerKey)
  {
    PluginContainer analyzer = serviceIndexer.getEngine().getProvider(analyzerKey);
    ApplicationContainer indexer = serviceIndexer.getEngine().getApplication(indexerKey);

    // Unlike index, update goes ahead when only one of the two arrays is present; a missing
    // document leaves language null, and missing content leaves data null, both passed on as they
    // are.
    if (analyzer != null && indexer != null && (content != null || document != null))
    {
      try
      {
        String language = null;
        if (document != null)
        {
          language = indexer.getIndexer().getLanguage(document);
        }
        String data = null;
        if (content != null)
        {
          data = analyzer.getExtractor().extractText(content);
        }
        Document fields = indexer.getIndexer().getDocument(document, data);
        // The file key identifies the existing entry that the new fields replace.
        serviceIndexer.update(indexerKey, fileKey, fields, serviceIndexer.getEngine().getAnalyzer(language));
      }
      catch (ExtractionException e)
      {
        logger.error("Could not extract data, message: [" + e.getMessage() + "]", e);
      }
      catch (DocumentHandlerException e)
      {
        logger.error("Could not extract data, message: [" + e.getMessage() + "]", e);
      }
    }
  }

}
