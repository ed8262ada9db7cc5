/*
 * Supplies the ODF stylesheet resource path to the inherited transform logic.
 */
package com.inet.magic.odt2html;

public class ODFTransform
  extends ODTransform
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getXsltFileName()
  {
    return "META-INF/odf2html.xsl";
  }

}
