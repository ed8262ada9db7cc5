/*
 * Tests IndexerEngine configuration. init() with no argument loads the settings shipped with the
 * code, init(InputStream) parses XML made of provider and application elements, and init(String)
 * takes a file path. The tests then check lookups by extension, by language and by application
 * name, covering case, unknown keys, fallbacks and load failures.
 */
package com.inet.search.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.search.analyzer.EnglishAnalyzer;
import com.inet.search.analyzer.VietnameseAnalyzer;
import com.inet.search.core.extraction.EMLExtractor;
import com.inet.search.core.extraction.HTMLExtractor;
import com.inet.search.core.query.QueryPaperwork;
import com.inet.search.exception.IndexerException;
import com.inet.search.handler.MailIndexHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.junit.jupiter.api.Test;

/**
 * Loading the indexer settings and looking up providers, analyzers and applications.
 */
public class IndexerEngineTest {

    @Test
    public void initLoadsTheShippedSettings() throws Exception {
        IndexerEngine engine = new IndexerEngine();
        engine.init();
        // Extension lookup ignores case: "HTM" reaches the HTML provider.
        assertEquals(HTMLExtractor.class, engine.getProvider("HTM").getExtractor().getClass());
        assertEquals(EMLExtractor.class, engine.getProvider("eml").getExtractor().getClass());
        // Unknown extensions give null, not an exception.
        assertNull(engine.getProvider("pdf"));
        assertNull(engine.getProvider("m"));
        assertEquals(EnglishAnalyzer.class, engine.getAnalyzer("EN").getClass());
        assertEquals(VietnameseAnalyzer.class, engine.getAnalyzer("vi").getClass());
        // A language that has no analyzer of its own, and a null language, both fall back to
        // StandardAnalyzer.
        assertEquals(StandardAnalyzer.class, engine.getAnalyzer("fr").getClass());
        assertEquals(StandardAnalyzer.class, engine.getAnalyzer(null).getClass());
        // "email:inbox" reaches the email application, whose indexer is MailIndexHandler.
        assertEquals(MailIndexHandler.class, engine.getApplication("email:inbox").getIndexer().getClass());
        assertEquals(QueryPaperwork.class, engine.getApplication("Paperwork").getQuery().getClass());
        assertNull(engine.getApplication("calendar"));
        // The shipped settings have exactly two applications, and "calendar" is not one of them.
        assertEquals(2, engine.getApplications().length);
    }

    @Test
    public void initFromAStreamOrAMissingFile() throws Exception {
        IndexerEngine engine = new IndexerEngine();
        String xml = "<indexer-config><provider extension=\"TXT\" extractor=\"com.inet.search.core.extraction.TextExtractor\"/>"
            + "<application name=\"email\" indexer=\"com.inet.search.handler.MailIndexHandler\" query=\"com.inet.search.core.query.QueryEmail\"/>"
            + "</indexer-config>";
        // The extension "TXT" in the XML is reported back in lower case as "txt".
        engine.init(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("txt", engine.getProvider("txt").getExtension());
        assertEquals("email", engine.getApplications()[0]);
        // This configuration has no analyzer entries, so even "en" falls back to StandardAnalyzer.
        assertEquals(StandardAnalyzer.class, engine.getAnalyzer("en").getClass());

        // A missing file and an extractor class that cannot be loaded are both reported as
        // IndexerException.
        assertThrows(IndexerException.class, () -> engine.init("does/not/exist.xml"));
        String unknownClass = "<indexer-config><provider extension=\"x\" extractor=\"com.inet.NoSuchExtractor\"/></indexer-config>";
        assertThrows(IndexerException.class, () -> engine.init(new ByteArrayInputStream(unknownClass.getBytes(StandardCharsets.UTF_8))));
    }
}
