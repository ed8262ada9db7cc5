/*
 * Turns a file, an input stream or a byte array into text by decoding its raw bytes, and returns
 * empty header metadata for every kind of input. The file overload opens a stream, hands it to the
 * stream overload, and closes it in a finally block. Every failure is logged and then rethrown as
 * an ExtractionException.
 */
package com.inet.search.core.extraction;

import com.inet.base.logging.INetLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class TextExtractor implements Extractor {

    /**
     * Shared by all instances; every failure path logs through it before throwing.
     */
    private static final INetLogger logger = INetLogger.getLogger(TextExtractor.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractText(java.io.File)
     */
    @Override
    public String extractText(final File file) throws ExtractionException {
        // Starts as null so the finally block can tell whether the constructor failed before any
        // stream existed.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return extractText(fis);
        } catch (IOException ioExc) {
            logger
                    .error("Could not extract the text, message: [" + ioExc.getMessage() + "]", ioExc);
            // Only opening the file can land here, as a FileNotFoundException; read errors come
            // back already wrapped by the stream overload.
            throw new ExtractionException(ioExc);
        } catch (ExtractionException eExc) {
            logger
                    .error("Could not extract the text, message: [" + eExc.getMessage() + "]", eExc);
            throw eExc;
        } finally {
            if (fis != null) {
                try {
                    // This covers a read that failed before the stream overload closed the stream;
                    // closing an already closed FileInputStream again does nothing.
                    fis.close();
                } catch (IOException ioExc) {
                    // ignore this exception
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractText(java.io.InputStream)
     */
    @Override
    public String extractText(final InputStream is) throws ExtractionException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The bytes are collected first and decoded once with the platform default charset, so
            // a multi-byte character split across a 1024-byte boundary stays whole.
            byte[] buf = new byte[1024];
            int read;
            while ((read = is.read(buf)) != -1) {
                buffer.write(buf, 0, read);
            }
            // The caller's stream is closed only when reading succeeds; if reading throws, this
            // overload leaves it open.
            is.close();
            return buffer.toString();
        } catch (Exception ex) {
            logger.error("Could not extract the text, message: [" + ex.getMessage() + "]", ex);
            // Catching Exception also wraps runtime failures; for example, a null stream fails at
            // read and surfaces as an ExtractionException.
            throw new ExtractionException(ex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractText(byte[])
     */
    @Override
    public String extractText(final byte[] bytes) throws ExtractionException {
        try {
            // A Reader decodes across chunk boundaries, so like the stream overload this path keeps
            // multi-byte characters whole; it uses the platform default charset.
            Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes));
            // An empty array produces an empty string, while a null array fails in the
            // ByteArrayInputStream constructor and is wrapped below.
            StringBuffer buffer = new StringBuffer();
            char[] buf = new char[1024];
            int read;
            while ((read = reader.read(buf)) != -1) {
                buffer.append(buf, 0, read);
            }
            reader.close();
            return buffer.toString();
        } catch (Exception ex) {
            logger.error("Could not extract the text, message: [" + ex.getMessage() + "]", ex);
            throw new ExtractionException(ex);
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractHeader(java.io.File)
     */
    @Override
    public HeaderMetaData extractHeader(final File f) throws ExtractionException {
        // The file is never opened or read, so any argument, even null, gets a fresh empty result.
        return new HeaderMetaData();
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractHeader(java.io.InputStream)
     */
    @Override
    public HeaderMetaData extractHeader(final InputStream is) throws ExtractionException {
        return new HeaderMetaData();
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.inet.search.core.extraction.Extractor#extractHeader(byte[])
     */
    @Override
    public HeaderMetaData extractHeader(final byte[] bytes) throws ExtractionException {
        return new HeaderMetaData();
    }

}
