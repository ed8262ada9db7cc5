/*
 * Digester subclass that maps a virus-config XML document onto a VirusConfiguration object. Each
 * parse overload first calls init to register the rules, then hands off to the matching Digester
 * parse. The result is the VirusConfiguration created for the root element, with name, port, host,
 * timeout and provider copied from the scanner element's attributes of the same names.
 */
package com.inet.virus.configure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.SAXParser;

import org.apache.commons.digester.Digester;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class has a pre-parsing code that enables the virus configuration properties.
 * 
 * @see Digester
 */
public class VirusDigester extends Digester
{

    public VirusDigester()
    {
    }

    public VirusDigester(SAXParser parser)
    {
        super(parser);
    }

    public VirusDigester(XMLReader reader)
    {
        super(reader);
    }

    /**
     * Initialize the virus configuration properties.
     * 
     * @see Digester
     */
    public void init ()
    {
        // Validation is off, so the document is not checked against a DTD or schema before the
        // rules run.
        setValidating(false);
        // The object created for the root element is the first one pushed on the stack, which
        // makes it the value that parse returns.
        addObjectCreate("virus-config", VirusConfiguration.class);
        // Each rule copies one attribute of scanner onto the same-named property of the object at
        // the top of the stack, the VirusConfiguration; the engine later parses port and timeout
        // from these strings.
        addSetProperties("virus-config/scanner", "name", "name");
        addSetProperties("virus-config/scanner", "port", "port");
        addSetProperties("virus-config/scanner", "host", "host");
        addSetProperties("virus-config/scanner", "timeout", "timeout");
        addSetProperties("virus-config/scanner", "provider", "provider");
    }

    /**
     * @see Digester
     */
    public Object parse(File file) throws IOException, SAXException
    {
        // init runs on every call, so the rules are registered again each time this digester
        // parses.
        init();
        return super.parse(file);
    }

    /**
     * @see Digester
     */
    public Object parse(InputSource input) throws IOException, SAXException
    {
        init();
        return super.parse(input);
    }

    /**
     * @see Digester
     */
    public Object parse(InputStream input) throws IOException, SAXException
    {
        init();
        return super.parse(input);
    }

    /**
     * @see Digester
     */
    public Object parse(Reader reader) throws IOException, SAXException
    {
        init();
        return super.parse(reader);
    }

    /**
     * @see Digester
     */
    public Object parse(String uri) throws IOException, SAXException
    {
        init();
        return super.parse(uri);
    }

}
