package com.inet.search.core.extraction;

import com.inet.base.logging.INetLogger;
import com.inet.search.core.extraction.xml.OOoContentHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Text extractor for OpenDocument files: content is the text that {@link OOoContentHandler} collects from the
 * content.xml of the document's zip; a file is read as by {@link TextExtractor}, and so are the headers.
 */
public class OOoExtractor extends TextExtractor {

    private static final INetLogger logger = INetLogger.getLogger(OOoExtractor.class);

    /**
     * The zip entry that holds the document's text.
     */
    private static final String CONTENT = "content.xml";

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractText(java.io.InputStream)
     */
    @Override
    public String extractText(final InputStream is) throws ExtractionException {
        try {
            ZipInputStream zip = new ZipInputStream(is);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (CONTENT.equals(entry.getName())) {
                    OOoContentHandler handler = new OOoContentHandler();
                    SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(zip.readAllBytes()), handler);
                    return handler.getContent();
                }
            }
        } catch (Exception ex) {
            logger.error("Could not extract the text, message: [" + ex.getMessage() + "]", ex);
            throw new ExtractionException(ex);
        }
        throw new ExtractionException("The document has no " + CONTENT + ".");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractText(byte[])
     */
    @Override
    public String extractText(final byte[] bytes) throws ExtractionException {
        return extractText(new ByteArrayInputStream(bytes));
    }

}
