package com.inet.magic.odt2html;

import com.inet.magic.odf.ConfigurationException;
import com.inet.magic.odf.JarHelper;
import com.inet.magic.odf.ProcessingException;
import com.inet.magic.odf.ResolveDTD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Transforms the content of an ODF document into HTML with the XSLT stylesheet named by
 * {@link #getXsltFileName()}.
 */
public abstract class ODTransform
{

  /**
   * The entry of an ODF document that holds its content.
   */
  public static final String CONTENT_ENTRY = "content.xml";

  /**
   * The stylesheet parameter that gets the time of the transform.
   */
  public static final String PARAM_NOW = "now";

  /**
   * Returns the class path resource of the XSLT stylesheet.
   *
   * @return the resource path, relative to the class path root
   */
  public abstract String getXsltFileName();

  /**
   * Writes the content of an ODF document as HTML.
   *
   * @param destination the stream the HTML is written to; it is not closed
   * @param source      the ODF document (a zip with the entry content.xml)
   * @param now         the time of the transform, handed to the stylesheet as <code>now</code>
   * @throws ConfigurationException if the stylesheet is not found
   * @throws ProcessingException    if the source is no ODF document or can not be transformed
   */
  public void transform(OutputStream destination, byte[] source, Date now)
    throws ConfigurationException, ProcessingException
  {
    // The resource is loaded through the class loader of the concrete subclass, so the path is
    // relative to the class path root and has no leading slash.
    InputStream xslt = getClass().getClassLoader().getResourceAsStream(getXsltFileName());
    if (xslt == null)
    {
      // This is checked before the source is read, so a missing stylesheet is reported even for
      // input that is not ODF.
      throw new ConfigurationException("XSLT stylesheet not found: " + getXsltFileName());
    }
    try
    {
      // The returned stream is the JAR stream positioned at content.xml, so reading it ends at the
      // end of that entry.
      InputStream content = JarHelper.getEntryInputStream(source, CONTENT_ENTRY);
      if (content == null)
      {
        throw new ProcessingException("Not an ODF document: no entry " + CONTENT_ENTRY);
      }
      try
      {
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xslt));
        // The time is formatted in the default time zone with no zone designator, to whole
        // seconds. A new formatter is made on every call.
        transformer.setParameter(PARAM_NOW, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(now));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is required because the ODF content elements live in namespaces that
        // the stylesheet matches.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setEntityResolver(new ResolveDTD());
        // The destination is not closed; the caller owns it.
        transformer.transform(new SAXSource(reader, new InputSource(content)), new StreamResult(destination));
      }
      finally
      {
        // Closing the entry stream closes the whole JAR stream.
        content.close();
      }
    }
    catch (IOException | TransformerException | ParserConfigurationException | SAXException e)
    {
      // The ProcessingException for a missing content.xml is not in this list, so it passes out
      // unwrapped. The stylesheet stream is still closed.
      throw new ProcessingException(e);
    }
    finally
    {
      try
      {
        // A failure on close is ignored, so it cannot replace the result or the exception of the
        // transform.
        xslt.close();
      }
      catch (IOException e)
      {
        // nothing left to read
      }
    }
  }

}
