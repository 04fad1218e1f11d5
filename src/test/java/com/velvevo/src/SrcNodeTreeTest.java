/*
 * Builds source-node trees over folders of a temporary directory by feeding a source element to a
 * generic loader. The tests then drive those trees through the node methods and the feature
 * helpers for streams, paths, copy and move, multi-source mounting and XSL resolution. loadTree is
 * the entry point every test uses. The node answers are checked and, where it matters, the disk as
 * well. Content status reads -1 for an absent node, 1 for a file and 2 for a folder.
 */
package com.velvevo.src;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.SrcServerMultiSources;
import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** A tree of source nodes over a folder of the disk, as the loaders build it from a configuration. */
class SrcNodeTreeTest {

  /**
   * JUnit gives each test method its own folder, so each test starts with no files.
   */
  @TempDir
  Path fDir;

  /** The tree of a &lt;source path="..."/&gt; element, its relative path read from the folder of the configuration file. */
  ISrcNode loadTree(String pSourceElt) throws Exception {
    // The configuration sits in conf/. The relative path ../tree therefore lands in fDir/tree, and
    // base lands in fDir/conf/base.
    File vConf = fDir.resolve("conf/universe.xml").toFile();
    vConf.getParentFile().mkdirs();
    // The loader is tied to the configuration file node, which is where relative source paths are
    // read from.
    ISrcSystemLoader vLoader = SrcSystemFactory.newGenericSourceSystemLoader(null, FsMiniFactory.newNodeFromCanonicalFile(vConf, false), null);
    // The reader is taken from the pool and handed back in finally, so it returns even when the
    // parse fails.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      // The loader installs its handler before parsing, and the source system exists only once the
      // parse has ended.
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader(pSourceElt)));
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    return vLoader.getSrcSystem().getStartSrcNode();
  }

  static String read(ISrcContent pContent) throws Exception {
    return SrcFeatureStreams.getAsCharBuffer(pContent, "UTF-8", 1000).toString();
  }

  @Test
  void treeOverFolderListsCreatesReadsMovesAndRemoves() throws Exception {
    // The start node is the root of the tree, and its URI is the empty string, not "/".
    ISrcNode vRoot = loadTree("<source path='../tree'/>");
    assertEquals("", vRoot.getSrcUri());
    // findNodeByUri returns a node for a path that does not exist yet; its status is -1 until
    // something is created there.
    ISrcNode vDocs = vRoot.findNodeByUri("/docs");
    assertEquals(-1, vDocs.getContentStatus());
    vDocs.createAsFolder();
    try (OutputStream vOut = vDocs.findNodeChild("a.txt").newOutputStream(true)) {
      vOut.write("hello".getBytes(StandardCharsets.UTF_8));
    }
    // writeFrom creates the missing sub folder before writing b.xml.
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/docs/sub/b.xml"), new ByteArrayInputStream("<b/>".getBytes(StandardCharsets.UTF_8)));
    assertTrue(Files.isRegularFile(fDir.resolve("tree/docs/sub/b.xml")));

    // The second argument filters by status: 0 lists every child, and 2 lists only the folders.
    assertEquals(Arrays.asList("docs"), vRoot.listChildrenNames(null, 0));
    List<ISrcNode> vChildren = vDocs.listChildrenNodes(null);
    assertEquals("/docs/a.txt", vChildren.get(0).getSrcUri());
    assertEquals(1, vChildren.get(0).getContentStatus());
    assertEquals(5, vChildren.get(0).getContentSize());
    assertEquals("text/plain", vChildren.get(0).getContentType());
    // The children come in name order, a.txt then sub, and sub is a folder with status 2.
    assertEquals(2, vChildren.get(1).getContentStatus());
    assertEquals(Arrays.asList("sub"), vDocs.listChildrenNames(null, 2));
    // The true flag resolves from the folder of b.xml: /docs/sub, then .. gives /docs, then
    // /docs/a.txt.
    assertEquals("hello", read(SrcFeaturePaths.findNodeByPath(vRoot.findNodeByUri("/docs/sub/b.xml"), "../a.txt", true)));

    // The target /archive/docs does not exist, so ITEB_FAIL_MOVE lets the move through, and the
    // old node reads absent afterwards.
    SrcFeatureCopyMove.move(vDocs, vRoot.findNodeByUri("/archive/docs"), SrcFeatureCopyMove.ITEB_FAIL_MOVE);
    assertEquals(-1, vDocs.getContentStatus());
    assertEquals("hello", read(vRoot.findNodeByUri("/archive/docs/a.txt")));

    // removeSrc deletes the whole subtree. docs has already moved under archive, so the root ends
    // up with no children.
    assertTrue(vRoot.findNodeByUri("/archive").removeSrc());
    assertEquals(-1, vRoot.findNodeByUri("/archive/docs/sub/b.xml").getContentStatus());
    assertEquals(0, vRoot.listChildrenNames(null, 0).size());
  }

  @Test
  void pathsResolveDotsFromFileOrFolderAndNeverLeaveTheTree() throws Exception {
    // The true flag treats the base as a file, so the walk starts at /a/b. Then . stays, .. gives
    // /a, the empty segment of // is skipped, and the result is /a/c/d.xml.
    assertEquals("/a/c/d.xml", SrcFeaturePaths.resolvePath2Uri("./../c//d.xml", "/a/b/f.xml", true));
    assertEquals("/a/b/c", SrcFeaturePaths.resolvePath2Uri("c", "/a/b", false));
    // An absolute path ignores the base, and /y/.. gives back the root before x.
    assertEquals("/x", SrcFeaturePaths.resolvePath2Uri("/y/../x", "/a/b", false));
    // From /a, the first .. reaches the root and the second would go above it, so the result is
    // null.
    assertNull(SrcFeaturePaths.resolvePath2Uri("../../x", "/a/f.xml", true));
    ISrcNode vRoot = loadTree("<source path='" + fDir.resolve("t") + "'/>");
    // Going above the root of a tree throws, both through findNodeByPath and through
    // findNodeByUri.
    assertThrows(ScException.class, () -> SrcFeaturePaths.findNodeByPath(vRoot, "../outside", false));
    assertThrows(ScException.class, () -> vRoot.findNodeByUri("/a/../../outside"));
  }

  @Test
  void copyAndMoveRefuseTheirOwnTreeAndFollowTheTargetBehavior() throws Exception {
    ISrcNode vRoot = loadTree("<source path='t'/>");
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/src/a.txt"), new ByteArrayInputStream("new a".getBytes(StandardCharsets.UTF_8)));
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/dst/a.txt"), new ByteArrayInputStream("old a".getBytes(StandardCharsets.UTF_8)));
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/dst/keep.txt"), new ByteArrayInputStream("kept".getBytes(StandardCharsets.UTF_8)));
    ISrcNode vSrc = vRoot.findNodeByUri("/src");
    ISrcNode vDst = vRoot.findNodeByUri("/dst");

    // Moving /src into its own /src/inner is refused even with ITEB_MERGE.
    assertThrows(ScException.class, () -> SrcFeatureCopyMove.move(vSrc, vRoot.findNodeByUri("/src/inner"), SrcFeatureCopyMove.ITEB_MERGE));
    // ITEB_FAIL_MOVE refuses an existing target, and the target is left as it was.
    assertThrows(ScException.class, () -> SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_MOVE));
    assertEquals("old a", read(vRoot.findNodeByUri("/dst/a.txt")));

    // Merge overwrites the files both trees share and keeps the files only the target has.
    SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_MERGE);
    assertEquals("new a", read(vRoot.findNodeByUri("/dst/a.txt")));
    assertEquals("kept", read(vRoot.findNodeByUri("/dst/keep.txt")));

    // Replace clears the target first, so keep.txt goes. The move removes /src, so only dst is
    // left at the root.
    SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_REPLACE);
    assertEquals(Arrays.asList("dst"), vRoot.listChildrenNames(null, 0));
    assertEquals(Arrays.asList("a.txt"), vDst.listChildrenNames(null, 0));

    // The file becomes a folder of the same name, and its former content moves into main.txt.
    SrcFeatureCopyMove.transformFileToFolder(vRoot.findNodeByUri("/dst/a.txt"), "/main.txt");
    assertEquals("new a", read(vRoot.findNodeByUri("/dst/a.txt/main.txt")));
  }

  /** The workspaces mount their system spaces over their sources: an overlay shows through where it has nothing, an overwrite hides. */
  @Test
  void multiSourcesOverlayShowsThroughAndOverwriteHides() throws Exception {
    // Both trees load from the same conf folder, so they live side by side as conf/base and
    // conf/over.
    ISrcNode vBase = loadTree("<source path='base'/>");
    ISrcNode vOver = loadTree("<source path='over'/>");
    SrcFeatureStreams.writeFrom(vBase.findNodeByUri("/sp/a.txt"), new ByteArrayInputStream("base a".getBytes(StandardCharsets.UTF_8)));
    SrcFeatureStreams.writeFrom(vBase.findNodeByUri("/sp/b.txt"), new ByteArrayInputStream("base b".getBytes(StandardCharsets.UTF_8)));
    SrcFeatureStreams.writeFrom(vBase.findNodeByUri("/~sys/b.txt"), new ByteArrayInputStream("hidden".getBytes(StandardCharsets.UTF_8)));
    SrcFeatureStreams.writeFrom(vOver.findNodeByUri("/a.txt"), new ByteArrayInputStream("over a".getBytes(StandardCharsets.UTF_8)));

    SrcServerMultiSources vServer = new SrcServerMultiSources();
    // The base covers the whole URI space. over is mounted as an overlay at /sp and as an
    // overwrite at /~sys, and the lock prevents any later mounting.
    vServer.setBase("", vBase);
    vServer.addOverlay("/sp", vOver);
    vServer.addOverwrite("/~sys", vOver);
    vServer.setOverlaysLocked(true);
    ISrcNode vRoot = vServer.findNodeByUri("");
    assertEquals(Arrays.asList("sp", "~sys"), vRoot.listChildrenNames(null, 2));
    // The listing of /sp merges both trees: a.txt is in both, and b.txt only in the base.
    assertEquals(Arrays.asList("a.txt", "b.txt"), vRoot.findNodeByUri("/sp").listChildrenNames(null, 0));
    assertEquals("over a", read(vRoot.findNodeByUri("/sp/a.txt")));
    // over has no b.txt, so under the overlay the base's file shows through.
    assertEquals("base b", read(vRoot.findNodeByUri("/sp/b.txt")));
    // Under the overwrite, the base's /~sys/b.txt is hidden even though over has no such file.
    assertEquals(-1, vRoot.findNodeByUri("/~sys/b.txt").getContentStatus());
    // Once locked, adding an overlay throws.
    assertThrows(IllegalStateException.class, () -> vServer.addOverlay("/x", vOver));
  }

  /** The loaders hand XSL files to the processor with a resolver: an include with an alias is a file of the tree. */
  @Test
  void xslIncludesResolveAliasesThroughTheTree() throws Exception {
    ISrcNode vRoot = loadTree("<source path='x'/>");
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/lib/common.xsl"), new ByteArrayInputStream(("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'>from lib</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8)));
    SrcFeatureStreams.writeFrom(vRoot.findNodeByUri("/app/main.xsl"), new ByteArrayInputStream(("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:include href='lib:common.xsl'/></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8)));
    // The resolver starts from main.xsl and rewrites lib:x to /lib/x. Other paths go through
    // unchanged.
    ISrcNodeResolver vXsl = SrcFeaturePaths.newSrcNodeResolver(vRoot.findNodeByUri("/app/main.xsl"), pPath -> pPath.startsWith("lib:") ? "/lib/" + pPath.substring(4) : pPath);
    TransformerFactory vFactory = TransformerFactory.newInstance();
    // The resolver also resolves the stylesheet's include, so lib:common.xsl is read from the
    // tree.
    vFactory.setURIResolver(vXsl);
    StringWriter vOut = new StringWriter();
    // The stylesheet's system id comes from the resolver, so the processor knows where the
    // stylesheet stands in the tree.
    vFactory.newTransformer(new StreamSource(vXsl.newInputStream(true), SrcFeaturePaths.getXmlSystemId(vXsl))).transform(new StreamSource(new StringReader("<a/>")), new StreamResult(vOut));
    // The output is the text of the included template, since main.xsl has no template of its own.
    assertEquals("from lib", vOut.toString());
  }
}
