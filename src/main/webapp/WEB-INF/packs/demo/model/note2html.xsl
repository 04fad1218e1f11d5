<?xml version="1.0" encoding="UTF-8"?>
<!-- Generator "html" of the item type note (module gen_html): a note as an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="title"/>
  <xsl:param name="srcUri"/>
  <xsl:template match="/note">
    <html>
      <head><title><xsl:value-of select="title"/></title></head>
      <body>
        <h1><xsl:value-of select="title"/></h1>
        <xsl:apply-templates select="*[not(self::title)]"/>
        <p class="gen"><xsl:value-of select="$title"/>: <xsl:value-of select="$srcUri"/></p>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="*">
    <p><xsl:value-of select="."/></p>
  </xsl:template>
</xsl:stylesheet>
