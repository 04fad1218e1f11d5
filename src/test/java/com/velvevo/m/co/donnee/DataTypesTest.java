/*
 * Checks that data types resolve to the expected strings, in two ways. One test posts a BeanShell
 * batch to the batch service that copies string attributes of the "dataTypes" service into task
 * variables, then looks for them in the response. The other writes small files to a temporary
 * directory, builds each agent data type against a resolver rooted at part.xml, and compares
 * getString results evaluated on that node.
 */
package com.velvevo.m.co.donnee;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data types: those of services read in a batch from the shipped service "dataTypes", those of agent types built by their factory. */
class DataTypesTest {

  @Test
  void serviceDataResolveInABatch() throws Exception {
    // The script stores each attribute's string as a task variable. The synchronous batch response
    // then lists these variables as var elements, which the loop below searches for.
    String vBatch = "<sequence><beanshell>s = vDialog.getUniverse().getService(\"dataTypes\");"
        + "for (String c : new String[] {\"fixe\", \"sysProp\", \"xpath\", \"txt\", \"xsl\", \"beanshell\", \"locale\"})"
        + " vTask.getContext().setVariable(c, s.getSvcAttribute(c).getString(vDialog, s, null), true);"
        + "null;</beanshell></sequence>";
    Resp vResp = call("POST", "/s/u/batch", Map.of("Content-Type", "application/x-www-form-urlencoded"),
        "cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vBatch, StandardCharsets.UTF_8));
    assertEquals(200, vResp.status(), vResp.body());
    // The sysProp value is compared with this JVM's own java.specification.version rather than a
    // fixed text.
    for (String[] vVar : new String[][] {{"fixe", "fixed text"}, {"sysProp", System.getProperty("java.specification.version")}, {"xpath", "6.5"},
        {"txt", "2048 bytes = 2 KB"}, {"xsl", "same id: true"}, {"beanshell", "main3"}, {"locale", "Hello"}})
      assertTrue(vResp.body().contains("<var key=\"" + vVar[0] + "\">" + vVar[1] + "</var>"), vVar[0] + ": " + vResp.body());
  }

  @Test
  void agentDataResolveForAnAgent(@TempDir Path pDir) throws Exception {
    Files.writeString(pDir.resolve("part.xml"), "<part><title>T</title><n>4</n></part>");
    Files.writeString(pDir.resolve("t.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
        + "<xsl:template match='/'>title <xsl:value-of select='/part/title'/></xsl:template></xsl:stylesheet>");
    ISrcNode vPart = FsMiniFactory.newNodeFromCanonicalFile(pDir.toFile(), true).findNodeByUri("/part.xml");
    // The resolver works relative to part.xml, so "part.xml#..." and "'t.xsl'" in the definitions
    // name its siblings in the temporary directory.
    IDataResolver vResolver = new DataResolver(SrcFeaturePaths.newSrcNodeResolver(vPart, null));
    String vXsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/><xsl:template match='/'>";
    // Each row holds a type code, its definition and the expected string. "{{" yields a literal
    // "{", so "{{n}}={/part/n}" gives "{n}=4". The escaped inner stylesheet of xsl-double is the
    // text output of the outer one and is then applied, giving 5. With no locale passed,
    // locale-dynamic takes the case without a lang.
    String[][] vCases = {
        {"fixe", "a", "a"},
        {"fixe-systemProperties", "java.specification.version", System.getProperty("java.specification.version")},
        {"fixe-node", "<p>x</p>", "<p>x</p>"},
        {"xpath-statique", "1 + 1", "2"},
        {"xpath-dynamique", "/part/title", "T"},
        {"txt-xpath-static", "n={1 + 1}", "n=2"},
        {"txt-xpath-dynamic", "{{n}}={/part/n}", "{n}=4"},
        {"xpath-double", "part.xml#/part/{'n'}", "4"},
        {"xpathOnSrc-dynamique", "count(/part/*)", "2"},
        {"xslOnSrc-dynamique", "'t.xsl'", "title T"},
        {"extraitxml-statique", "part.xml#/part/title", "<title>T</title>"},
        {"xsl-statique", vXsl + "<xsl:value-of select='3 * 3'/></xsl:template></xsl:stylesheet>", "9"},
        {"xsl-dynamique", vXsl + "<xsl:value-of select='/part/title'/></xsl:template></xsl:stylesheet>", "T"},
        {"xsl-monotemplate", "<xsl:value-of xmlns:xsl='http://www.w3.org/1999/XSL/Transform' select='/part/n * 2'/>", "8"},
        {"xsl-double", vXsl + "&lt;xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "&lt;xsl:template match='/'>&lt;xsl:value-of select='/part/n + 1'/>&lt;/xsl:template>&lt;/xsl:stylesheet></xsl:template></xsl:stylesheet>", "5"},
        {"xsl-xpath", vXsl + "concat('x', /part/n)</xsl:template></xsl:stylesheet>", "x4"},
        {"beanshell-dynamique", "vArguments.getSrcUri() + (1 + 2)", "/part.xml3"},
        {"composition-dynamique", "<p>n=<data type='xpath-dynamique'>/part/n</data></p>", "<p>n=4</p>"},
        {"inclusion-dynamique", "{'part.xml'}", "<part><title>T</title><n>4</n></part>"},
        {"locale-dynamic", "<cases><case lang='fr'>Bonjour</case><case>Hello</case></cases>", "Hello"}};
    for (String[] vCase : vCases) {
      // Each data object is built from its type code and inline definition, then evaluated with
      // part.xml as the context node. The type code is the assertion message, so a failure names
      // the type.
      IData vData = HADonneeMgr.hNewDonnee(vCase[0], null, null, vCase[1], vResolver).initDataForAgent(null, null);
      assertEquals(vCase[2], vData.getString(null, null, vPart), vCase[0]);
    }
    // Defined by an href, a mono-template's node holds the content of its template too.
    Files.writeString(pDir.resolve("mono.xml"), "<xsl:value-of xmlns:xsl='http://www.w3.org/1999/XSL/Transform' select='/part/n * 2'/>");
    // A fresh root is built after mono.xml is written, and the data is then defined by reference
    // to that node rather than inline.
    ISrcNode vMono = FsMiniFactory.newNodeFromCanonicalFile(pDir.toFile(), true).findNodeByUri("/mono.xml");
    assertEquals("8", HADonneeMgr.hNewDonneeParRef("xsl-monotemplate", null, null, vMono).initDataForAgent(null, null).getString(null, null, vPart));
  }
}
