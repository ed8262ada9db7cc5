/*
 * Parses the indexer configuration XML into an IndexerConfiguration tree with Commons Digester
 * rules. Every parse overload registers the rules through init first and then hands the work to
 * Digester. The object created for the root element is the one that parse returns.
 */
package com.inet.search.configure;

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
 * Specialized digester for handler provider configuration.
 */
public class IndexerDigester
    extends Digester
{
  /**
   * Constructor.
   */
  public IndexerDigester()
  {
  }

  /**
   * Constructor.
   *
   * @param parser SAXParser.
   */
  public IndexerDigester(SAXParser parser)
  {
    super(parser);
  }

  /**
   * Constructor.
   *
   * @param xmlReader XMLReader.
   */
  public IndexerDigester(XMLReader xmlReader)
  {
    super(xmlReader);
  }

  /**
   * Registers the parsing rules for the configuration file.
   */
  public void init()
  {
    // The configuration is read without DTD or schema validation.
    super.setValidating(false);

    // The root element creates the IndexerConfiguration that all child objects are added to, and
    // parse returns it.
    this.addObjectCreate("indexer-config", IndexerConfiguration.class);

    this.addObjectCreate("indexer-config/analyzer", AnalyzerConfiguration.class);
    // Each call copies one XML attribute into the bean property of the same name; for example,
    // name="en" on an analyzer element becomes setName("en").
    this.addSetProperties("indexer-config/analyzer", "name", "name");
    this.addSetProperties("indexer-config/analyzer", "provider", "provider");
    this.addSetProperties("indexer-config/analyzer", "standard", "standard");
    // When an analyzer element ends, the new object is passed to addAnalyzerConfiguration on the
    // root, which creates its list on first use.
    this.addSetNext("indexer-config/analyzer", "addAnalyzerConfiguration");

    this.addObjectCreate("indexer-config/provider", PluginConfiguration.class);
    this.addSetProperties("indexer-config/provider", "extractor", "extractor");
    this.addSetProperties("indexer-config/provider", "extension", "extension");
    // Provider elements collect in the root's plugin list in document order.
    this.addSetNext("indexer-config/provider", "addPluginConfiguration");

    this.addObjectCreate("indexer-config/application", ApplicationConfiguration.class);
    this.addSetProperties("indexer-config/application", "name", "name");
    this.addSetProperties("indexer-config/application", "query", "query");
    this.addSetProperties("indexer-config/application", "indexer", "indexer");
    // Application elements pass name, query and indexer to ApplicationConfiguration and are added
    // to the root's application list.
    this.addSetNext("indexer-config/application", "addApplicationConfiguration");

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object parse(File file)
      throws IOException, SAXException
  {
    // Rules are registered at parse time so that a digester built with any constructor gets them
    // without a separate init call.
    this.init();

    return super.parse(file);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object parse(InputSource source)
      throws IOException, SAXException
  {
    this.init();
    return super.parse(source);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object parse(InputStream stream)
      throws IOException, SAXException
  {
    this.init();
    return super.parse(stream);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object parse(Reader reader)
      throws IOException, SAXException
  {
    this.init();
    return super.parse(reader);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object parse(String uri)
      throws IOException, SAXException
  {
    this.init();
    return super.parse(uri);
  }

}
