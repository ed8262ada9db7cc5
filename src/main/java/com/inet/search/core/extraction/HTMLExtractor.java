/*
 * Extracts header metadata and plain text from HTML by delegating to HTMLParser with a fixed
 * ISO-8859-1 charset. The File and byte-array overloads wrap their input in a stream and route
 * through the InputStream overloads, so each operation has one parsing path. Parser and encoding
 * failures are logged and wrapped in ExtractionException; the File overloads log such exceptions
 * again before rethrowing them unchanged.
 */
package com.inet.search.core.extraction;

import com.inet.base.logging.INetLogger;
import com.inet.search.core.extraction.html.HTMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.htmlparser.util.ParserException;

/**
 * Text extractor for html.
 */
public class HTMLExtractor implements Extractor {

	static final INetLogger logger = INetLogger.getLogger(HTMLExtractor.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HeaderMetaData extractHeader(File f) throws ExtractionException {

		// Declared outside the try so finally can close it; it stays null if opening the file
		// fails, hence the null check below.
		InputStream in = null;
		try {

			in = new FileInputStream(f);
			return extractHeader(in);

		} catch (IOException e) {
			// Also covers a missing or unreadable file, since FileNotFoundException is an
			// IOException.
			logger.error("Could not extract the header, message: [" + e.getMessage() + "]", e);
			throw new ExtractionException(e);
		} catch (ExtractionException e) {
			logger.error("Could not extract the header, message: [" + e.getMessage() + "]", e);
			throw e;
		} finally {

			// The parser has finished reading by the time this runs; close errors are swallowed so
			// they cannot replace the returned header or the exception already in flight.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}

		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HeaderMetaData extractHeader(InputStream in) throws ExtractionException {

		try {
			
			// The charset name is fixed, so every caller's bytes are decoded as ISO-8859-1.
			return HTMLParser.extractHeader(in, "iso-8859-1");
			
		} catch (ParserException e) {
			logger.error("Could not extract header, message: [" + e.getMessage() + "]", e);
			throw new ExtractionException(e);
		} catch (UnsupportedEncodingException e) {
			logger.error("Could not extract the header, message: [" + e.getMessage() + "]", e);
			throw new ExtractionException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HeaderMetaData extractHeader(byte[] b) throws ExtractionException {

		// ByteArrayInputStream holds no system resource, so no close is needed here.
		return extractHeader(new ByteArrayInputStream(b));

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extractText(File f) throws ExtractionException {

		InputStream in = null;
		try {
			in = new FileInputStream(f);
			return extractText(in);
		} catch (IOException e) {
			logger.error("Could not extract the text, message: [" + e.getMessage() + "]", e);
			throw new ExtractionException(e);
		} catch (ExtractionException e) {
			logger.error("Could not extract the text, message: [" + e.getMessage() + "]", e);
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}

		}

	}

	@Override
	public String extractText(InputStream in) throws ExtractionException {
		try {

			// Uses the same fixed charset as header extraction.
			return HTMLParser.extractText(in, "iso-8859-1");
		} catch (ParserException e) {
			logger.error("Could not extract the text, message: [" + e.getMessage() + "]", e);
			throw new ExtractionException(e);
		} catch (UnsupportedEncodingException e) {
			logger.error("Could not extract the text, message: [" + e.getMessage() + "]", e);
			throw new ExtractionException(e);
		}

	}

	@Override
	public String extractText(byte[] b) throws ExtractionException {
		// The wrapped array is read directly, so changing it during extraction changes the parsed
		// content.
		return extractText(new ByteArrayInputStream(b));
	}

}
