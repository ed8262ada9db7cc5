package com.inet.search.core.extraction.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects character data inside elements whose qualified name starts with
 * "text:", joined by spaces.
 */
public class OOoContentHandler extends DefaultHandler {

    private StringBuilder content = new StringBuilder();

    /**
     * The number of open elements whose qualified name starts with "text:".
     */
    private int textDepth = 0;

    /**
     * @return the content
     */
    public String getContent() {
        return content.toString();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        // The match uses the literal "text:" prefix of the qualified name, so a document that
        // binds that namespace to another prefix contributes nothing.
        if (qName.startsWith("text:")) {
            textDepth++;
        }

    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        if (textDepth > 0) {
            // A single text node may arrive in several chunks, so one word can be split by the
            // added spaces.
            content.append(ch, start, length).append(" ");
        }

    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // Collection goes on until the outermost "text:" element closes, so text after a nested
        // element, and before its parent closes, is kept.
        if (qName.startsWith("text:")) {
            textDepth--;
        }
    }
}
