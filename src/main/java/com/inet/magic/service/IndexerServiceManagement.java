package com.inet.magic.service;

import com.inet.search.core.IndexerEngine;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;
import org.jboss.system.ServiceMBeanSupport;

/**
 * The indexer service, deployed as the MBean inet:service=ServiceIndexer. It holds the {@link IndexerEngine} and
 * keeps one Lucene index per application key in a folder below the one named by the system property
 * "indexer.dir" (default "index"). Documents are identified by their "uuid" field.
 */
public class IndexerServiceManagement extends ServiceMBeanSupport {

    /**
     * The name of the folder setting.
     */
    public static final String INDEX_DIR = "indexer.dir";

    /**
     * There is one engine per service instance. It is set up in startService and released in
     * stopService.
     */
    private final IndexerEngine engine = new IndexerEngine();

    /**
     * Loads the indexer settings.
     */
    @Override
    protected void startService() throws Exception {
        engine.init();
    }

    /**
     * Releases the indexer settings.
     */
    @Override
    protected void stopService() {
        engine.destroy();
    }

    /**
     * @return the engine with the configured providers, analyzers and applications
     */
    public IndexerEngine getEngine() {
        return engine;
    }

    /**
     * @param key the key of the application index
     * @return the folder of the index
     */
    public static File getIndexDirectory(String key) {
        // The property is read on every call. The default "index" is a relative path, so it
        // resolves against the working directory.
        return new File(System.getProperty(INDEX_DIR, "index"), key);
    }

    /**
     * Adds a document to the index of an application.
     *
     * @param key the key of the application index
     * @param document the document
     * @param analyzer the analyzer of the document's language
     */
    public synchronized void index(String key, Document document, Analyzer analyzer) {
        // Every operation opens and closes its own writer. The methods are synchronized, so this
        // service never holds two writers on an index at once.
        IndexWriter writer = open(key, analyzer);
        try {
            writer.addDocument(document);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            close(writer);
        }
    }

    /**
     * Replaces the document with the uuid fileKey.
     *
     * @param key the key of the application index
     * @param fileKey the uuid of the document
     * @param document the new document
     * @param analyzer the analyzer of the document's language
     */
    public synchronized void update(String key, String fileKey, Document document, Analyzer analyzer) {
        IndexWriter writer = open(key, analyzer);
        try {
            // The delete and the add go through the same writer. If no document has the uuid, this
            // only adds.
            writer.deleteDocuments(uuidQuery(fileKey));
            writer.addDocument(document);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            close(writer);
        }
    }

    /**
     * Removes the document with the uuid fileKey.
     *
     * @param key the key of the application index
     * @param fileKey the uuid of the document
     */
    public synchronized void delete(String key, String fileKey) {
        // Deleting does not analyze any fields, so the standard analyzer is enough here.
        IndexWriter writer = open(key, new StandardAnalyzer());
        try {
            writer.deleteDocuments(uuidQuery(fileKey));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            close(writer);
        }
    }

    /**
     * The uuid field is tokenized like the other fields, so it is matched with the terms of the standard tokenizer
     * that all analyzers wrap.
     */
    private static Query uuidQuery(String fileKey) throws IOException {
        PhraseQuery query = new PhraseQuery();
        // The empty stop word list keeps any part of the uuid from being dropped as a stop word.
        // The phrase query then needs all tokens in order.
        TokenStream tokens = new StandardAnalyzer(new String[0]).tokenStream("uuid", new StringReader(fileKey));
        // The token object is reused, and the stream returns null at the end.
        for (Token token = tokens.next(new Token()); token != null; token = tokens.next(token)) {
            query.add(new Term("uuid", token.term()));
        }
        return query;
    }

    private static IndexWriter open(String key, Analyzer analyzer) {
        try {
            // With UNLIMITED, no field is cut off at a maximum number of terms.
            return new IndexWriter(FSDirectory.getDirectory(getIndexDirectory(key)), analyzer, IndexWriter.MaxFieldLength.UNLIMITED);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void close(IndexWriter writer) {
        try {
            // Closing the writer makes the changes visible. A failure here is rethrown unchecked.
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
