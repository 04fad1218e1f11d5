/*
 * Runs the XSL Ant tasks in two settings: a plain Ant project built from a build.xml in a
 * temporary folder, and the Ant of the batch service reached over HTTP. Each test writes its
 * documents and stylesheets, runs the tasks, then reads the files back. The tasks write their
 * result over the files they process. Any file a selector rejects stays as it was.
 */
package com.velvevo.m.co.ant;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer.Resp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XSL tasks under Ant: in a plain build.xml, and in the Ant of the batch service. */
class XslTasksTest {

  @Test
  void migrateRewritesTheFilesTheSelectorPicksWithTheXPathFunctions(@TempDir Path pDir) throws Exception {
    Files.createDirectory(pDir.resolve("docs"));
    // a.xml carries the n values 1 and 2 and the heads A and B, with an intro p before the first
    // head.
    Files.writeString(pDir.resolve("docs/a.xml"), "<doc v='1'><p>intro</p><h>A</h><n>1</n><h>B</h><n>2</n></doc>");
    Files.writeString(pDir.resolve("docs/b.xml"), "<doc v='2'><n>5</n></doc>");
    Files.writeString(pDir.resolve("migrate.xsl"), """
        <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
          <xsl:template match="/doc">
            <doc total="{sum(n, 0.5)}" size="{formatByteSize(sum(n) * 1024, 'fr')}" sameId="{xmlIdFor('k') = xmlIdFor('k')}">
              <xsl:copy-of select="splitNodeSetXPath(*, 'self::h', 'head')"/>
            </doc>
          </xsl:template>
        </xsl:stylesheet>""");
    // The xpathSelector keeps only the files whose root matches /doc[@v = 1], so migrateXsl
    // rewrites a.xml and leaves b.xml.
    Files.writeString(pDir.resolve("build.xml"), """
        <project name="xsl" default="migrate">
          <taskdef name="migrateXsl" classname="com.velvevo.m.co.ant.MigrateXslTask"/>
          <typedef name="xpathSelector" classname="com.velvevo.m.co.ant.XpathSelector"/>
          <target name="migrate">
            <migrateXsl style="migrate.xsl" failOnError="true">
              <fileset dir="docs" includes="*.xml"><xpathSelector filterXPath="/doc[@v = 1]"/></fileset>
            </migrateXsl>
          </target>
        </project>""");
    Project vProject = new Project();
    vProject.init();
    // The relative docs and migrate.xsl in the build file resolve against this base folder.
    vProject.setBasedir(pDir.toString());
    ProjectHelper.configureProject(vProject, pDir.resolve("build.xml").toFile());
    vProject.executeTarget("migrate");
    String vA = Files.readString(pDir.resolve("docs/a.xml"));
    // sum(n, 0.5) gives 1 + 2 + 0.5 = 3.5. formatByteSize of 3 * 1024 in 'fr' gives "3 Ko".
    // xmlIdFor('k') gives the same value twice. splitNodeSetXPath wraps the nodes before the first
    // h in head, then starts a subLevel at each h.
    assertTrue(vA.contains(" total=\"3.5\"") && vA.contains(" size=\"3 Ko\"") && vA.contains(" sameId=\"true\"")
        && vA.contains("><head><p>intro</p></head><subLevel><h>A</h><n>1</n></subLevel><subLevel><h>B</h><n>2</n></subLevel></doc>"), vA);
    // b.xml has v='2', so the selector rejects it and its text keeps its exact quotes and spacing.
    assertEquals("<doc v='2'><n>5</n></doc>", Files.readString(pDir.resolve("docs/b.xml")));
  }

  @Test
  void batchAntRunsTransformXslWithTheDialogAndANestedBatch(@TempDir Path pDir) throws Exception {
    Files.writeString(pDir.resolve("d.xml"), "<d/>");
    // The task passes the dialog as the vDialog param. The stylesheet reaches the dialog's
    // universe and that universe's code through Xalan's Java extension namespaces, and excludes
    // both prefixes from the output.
    Files.writeString(pDir.resolve("t.xsl"), """
        <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
            xmlns:d="xalan://eu.velvevo.core.dialog.IDialog" xmlns:u="xalan://eu.velvevo.core.universe.IUniverse" exclude-result-prefixes="d u">
          <xsl:param name="vDialog"/>
          <xsl:template match="/"><d universe="{u:getUniverseCode(d:getUniverse($vDialog))}"/></xsl:template>
        </xsl:stylesheet>""");
    // The outer sequence holds an Ant project whose target runs transformXsl on d.xml, then a
    // nested batch task whose own Ant project echoes into nested.txt.
    String vBatch = "<sequence><ant><project default='m'><target name='m'>"
        + "<taskdef name='transformXsl' classname='com.velvevo.m.co.ant.TransformXslTask'/>"
        + "<taskdef name='batch' classname='com.velvevo.m.co.ant.BatchTask'/>"
        + "<transformXsl style='" + pDir.resolve("t.xsl") + "' failOnError='true'><fileset dir='" + pDir + "' includes='d.xml'/></transformXsl>"
        + "<batch><tasks><ant><project default='n'><target name='n'><echo file='" + pDir.resolve("nested.txt") + "' message='nested'/></target></project></ant></tasks></batch>"
        + "</target></project></ant></sequence>";
    Resp vResp = call("POST", "/s/u/batch", Map.of("Content-Type", "application/x-www-form-urlencoded"),
        "cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vBatch, StandardCharsets.UTF_8));
    assertTrue(vResp.status() == 200 && !vResp.body().contains("Failed"), vResp.body());
    // The universe code seen through the dialog is "main", and the result replaced d.xml.
    assertTrue(Files.readString(pDir.resolve("d.xml")).contains("<d universe=\"main\"/>"), Files.readString(pDir.resolve("d.xml")));
    // nested.txt exists only if the inner batch actually ran.
    assertEquals("nested", Files.readString(pDir.resolve("nested.txt")));
  }

  @Test
  void canonXmlCopiesANodeAndApplyXslRewritesTheNodeInPlace(@TempDir Path pDir) throws Exception {
    // a.xml has an XML declaration, a comment, its attributes in the order y, x, and an empty b.
    Files.writeString(pDir.resolve("a.xml"), "<?xml version='1.0'?><!-- c --><a y='2' x='1'><b/></a>");
    Files.writeString(pDir.resolve("b.xml"), "<a><b/><b/></a>");
    Files.writeString(pDir.resolve("d.xml"), "<a/>");
    Files.writeString(pDir.resolve("t.xsl"), """
        <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
          <xsl:param name="pCurrentItemUri"/>
          <xsl:template match="/a"><done n="{count(*)}" item="{$pCurrentItemUri}"/></xsl:template>
        </xsl:stylesheet>""");
    // The root file resource needs an absolute real path, so it is filled in by formatted(). The
    // other paths stay relative to the base folder.
    Files.writeString(pDir.resolve("build.xml"), """
        <project default="main">
          <taskdef name="applyXsl" classname="com.velvevo.m.co.ant.ApplyXslBase"/>
          <typedef name="canonXml" classname="com.velvevo.m.co.ant.AntResourceSrcNodeCanonXml"/>
          <typedef name="srcNode" classname="com.velvevo.m.co.ant.AntResourceSrcNode"/>
          <target name="main">
            <file id="root" file="%s"/>
            <copy tofile="c.xml"><canonXml fromId="root" path="a.xml" mode="c14n"/></copy>
            <applyXsl style="t.xsl" failOnError="true"><fileset dir="." includes="a.xml"/></applyXsl>
            <applyXsl style="t.xsl" failOnError="true"><srcNode fromId="root" path="b.xml"/><srcNode fromId="root" path="d.xml"/></applyXsl>
          </target>
        </project>""".formatted(pDir.toRealPath()));
    Project vProject = new Project();
    vProject.init();
    vProject.setBasedir(pDir.toString());
    ProjectHelper.configureProject(vProject, pDir.resolve("build.xml").toFile());
    vProject.executeTarget("main");
    // The copy ran first, so c.xml holds a.xml before applyXsl rewrote it. c14n dropped the
    // declaration and the comment, sorted the attributes and wrote b as a start and an end tag.
    assertEquals("<a x=\"1\" y=\"2\"><b></b></a>", Files.readString(pDir.resolve("c.xml")));
    String vA = Files.readString(pDir.resolve("a.xml"));
    // pCurrentItemUri gives each item's URI. a.xml has one child element, so n is 1.
    assertTrue(vA.contains("<done item=\"/a.xml\" n=\"1\"/>"), vA);
    // The srcNode items get their URI from the root resource. b.xml has two b children, so n is 2,
    // while the empty d.xml gives 0.
    assertTrue(Files.readString(pDir.resolve("b.xml")).contains("<done item=\"/b.xml\" n=\"2\"/>"));
    assertTrue(Files.readString(pDir.resolve("d.xml")).contains("<done item=\"/d.xml\" n=\"0\"/>"));
  }
}
