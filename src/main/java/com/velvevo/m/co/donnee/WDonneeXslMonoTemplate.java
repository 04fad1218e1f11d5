package com.velvevo.m.co.donnee;

/**
 * Data type "xsl-monotemplate": the content of the single template of a stylesheet, the one of the
 * root ({@code match="/"}); otherwise as SDataXsl. Example:
 * {@code <xsl:value-of xmlns:xsl="http://www.w3.org/1999/XSL/Transform" select="1 + 2"/>}.
 */
public class WDonneeXslMonoTemplate extends SDataXsl {

  @Override
  protected void xSetValue(String pValue, IDataResolver pResolver) throws Exception {
    // Wrapped in a stylesheet whose root template holds pValue; the wrapper declares the xsl
    // prefix, so pValue can use it.
    super.xSetValue("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">" + pValue + "</xsl:template></xsl:stylesheet>", pResolver);
  }

}
