<?xml version="1.0" encoding="UTF-8"?>
<!-- URL pages of the service "pages" (universe.xml): the source is
     <urlDyn url="/docs/intro"><fragments><fragment fragment=""/><fragment fragment="/docs"/>...</fragments></urlDyn> -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/urlDyn">
    <html>
      <head><title>Page <xsl:value-of select="@url"/></title></head>
      <body>
        <h1><xsl:value-of select="substring(fragments/fragment[last()]/@fragment, 2)"/></h1>
        <p>Address: <xsl:value-of select="@url"/></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
