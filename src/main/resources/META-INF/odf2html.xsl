<?xml version="1.0" encoding="UTF-8"?>
<!-- The content.xml of an ODF document as HTML: headings, paragraphs, lists and tables; spans give their text. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
    xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0"
    xmlns:table="urn:oasis:names:tc:opendocument:xmlns:table:1.0"
    exclude-result-prefixes="office text table">

  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:param name="now"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta name="date" content="{$now}"/>
      </head>
      <body>
        <xsl:apply-templates select="office:document-content/office:body"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="text:h">
    <xsl:variable name="level">
      <xsl:choose>
        <xsl:when test="@text:outline-level &gt; 0 and @text:outline-level &lt; 7"><xsl:value-of select="@text:outline-level"/></xsl:when>
        <xsl:otherwise>1</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:element name="h{$level}"><xsl:apply-templates/></xsl:element>
  </xsl:template>

  <xsl:template match="text:p">
    <p><xsl:apply-templates/></p>
  </xsl:template>

  <xsl:template match="text:list">
    <ul><xsl:apply-templates/></ul>
  </xsl:template>

  <xsl:template match="text:list-item">
    <li><xsl:apply-templates/></li>
  </xsl:template>

  <xsl:template match="table:table">
    <table><xsl:apply-templates/></table>
  </xsl:template>

  <xsl:template match="table:table-row">
    <tr><xsl:apply-templates/></tr>
  </xsl:template>

  <xsl:template match="table:table-cell">
    <td><xsl:apply-templates/></td>
  </xsl:template>

  <xsl:template match="text:s">
    <xsl:text> </xsl:text>
  </xsl:template>

  <xsl:template match="text:tab">
    <xsl:text>&#9;</xsl:text>
  </xsl:template>

  <xsl:template match="text:line-break">
    <br/>
  </xsl:template>

  <!-- declarations that hold no content -->
  <xsl:template match="text:sequence-decls|text:variable-decls|text:user-field-decls|office:forms"/>

</xsl:stylesheet>
