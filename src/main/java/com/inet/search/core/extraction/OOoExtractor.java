package com.inet.search.core.extraction;

import com.inet.base.logging.INetLogger;
import com.inet.magic.odf.JarHelper;
import com.inet.magic.odt2html.ODTransform;
import com.inet.search.core.extraction.xml.OOoContentHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Text extractor for OpenDocument files: content is the text that {@link OOoContentHandler} collects from the
 * content.xml of the document's zip; a file is read as by {@link TextExtractor}, and so are the headers.
 */
public class OOoExtractor extends TextExtractor {

    private static final INetLogger logger = INetLogger.getLogger(OOoExtractor.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractText(java.io.InputStream)
     */
    @Override
    public String extractText(final InputStream is) throws ExtractionException {
        byte[] bytes;
        try {
            // TextExtractor.extractText(File) calls this override, so files are also parsed as
            // OpenDocument. readAllBytes leaves the stream open, so on that path the finally block
            // there does the only close.
            bytes = is.readAllBytes();
        } catch (IOException ex) {
            logger.error("Could not extract the text, message: [" + ex.getMessage() + "]", ex);
            throw new ExtractionException(ex);
        }
        return extractText(bytes);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractText(byte[])
     */
    @Override
    public String extractText(final byte[] bytes) throws ExtractionException {
        try {
            // null means the zip has no such entry, which falls through to the exception after the
            // try.
            InputStream content = JarHelper.getEntryInputStream(bytes, ODTransform.CONTENT_ENTRY);
            if (content != null) {
                OOoContentHandler handler = new OOoContentHandler();
                SAXParserFactory.newInstance().newSAXParser().parse(content, handler);
                return handler.getContent();
            }
        } catch (Exception ex) {
            logger.error("Could not extract the text, message: [" + ex.getMessage() + "]", ex);
            throw new ExtractionException(ex);
        }
        // Thrown outside the try, so this case is not logged.
        throw new ExtractionException("The document has no " + ODTransform.CONTENT_ENTRY + ".");
    }

}
