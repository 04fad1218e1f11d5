package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Data type "xsl-monotemplate": the content of the single template of a stylesheet, the one of the
 * root ({@code match="/"}); otherwise as SDataXsl. Example:
 * {@code <xsl:value-of xmlns:xsl="http://www.w3.org/1999/XSL/Transform" select="1 + 2"/>}.
 */
public class WDonneeXslMonoTemplate extends SDataXsl {

  @Override
  protected void xSetValue(String pValue, IDataResolver pResolver) throws Exception {
    super.xSetValue("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">" + pValue + "</xsl:template></xsl:stylesheet>", pResolver);
  }

  /**
   * The node holds the content of the template, not a stylesheet: it is read as text and wrapped as
   * an inline definition is (see DataBase).
   */
  @Override
  protected void xSetValueParRef(ISrcNode pSrc, ISrcAliasResolver pAliasResolver) throws Exception {
    String vValue;
    try (InputStream vInput = pSrc.newInputStream(true)) {
      vValue = new String(vInput.readAllBytes(), StandardCharsets.UTF_8);
    }
    xSetValue(vValue, new DataResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, pAliasResolver)));
  }

}
