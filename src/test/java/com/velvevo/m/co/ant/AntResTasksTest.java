/*
 * Runs the node and resource Ant tasks in two ways: as a batch posted to the running web app's
 * batch service, and by Ant itself on a build.xml written to disk. Each test lays out files in a
 * temporary folder, runs the tasks in target order, then checks which files exist and what they
 * hold.
 */
package com.velvevo.m.co.ant;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer.Resp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Ant tasks on nodes and resources, run by the batch service's Ant task and by Ant itself on a build.xml. */
class AntResTasksTest {

  /**
   * Shared by both tests: the batch puts these declarations inside its target, and the build file
   * puts them at project level.
   */
  static final String TASKDEFS = "<taskdef name='renameRes' classname='com.velvevo.m.co.ant.RenameRes'/>"
      + "<taskdef name='replaceAll' classname='com.velvevo.m.co.ant.ReplaceAllTask'/>"
      + "<taskdef name='deleteRes' classname='com.velvevo.m.co.ant.DeleteRes'/>";

  @Test
  void batchCopiesRenamesReplacesAndDeletes(@TempDir Path pDir) throws Exception {
    // Resolves links in the temporary path, so the root file resource and the absolute paths
    // spliced into the batch name the same folder.
    Path vRoot = pDir.toRealPath();
    Files.createDirectories(vRoot.resolve("docs"));
    Files.writeString(vRoot.resolve("docs/a.txt"), "Hello NAME, NAME");
    Files.writeString(vRoot.resolve("old.txt"), "old");
    // srcNode is defined by the batch's Ant task; fromId names a file resource, root of the node tree. The batch
    // runs the default target only (not the tasks outside targets): the taskdefs are inside it.
    String vBatch = "<ant><project default='main'><target name='main'>" + TASKDEFS
        + "<file id='root' file='" + vRoot + "'/>"
        + "<copy tofile='" + vRoot.resolve("docs/b.txt") + "'><srcNode fromId='root' path='docs/a.txt'/></copy>"
        + "<renameRes><srcNode fromId='root' path='docs/a.txt'/><mapper type='glob' from='*/a.txt' to='*/c.txt'/></renameRes>"
        + "<replaceAll pattern='N(A)ME' replacement='W$1y'><srcNode fromId='root' path='docs'/></replaceAll>"
        + "<deleteRes><srcNode fromId='root' path='old.txt'/></deleteRes>"
        + "<copy todir='" + vRoot.resolve("out") + "'><srcNode fromId='root' path='docs'/></copy>"
        + "</target></project></ant>";
    // The batch goes form-encoded with the action ExecuteSynchronous, and the status is checked
    // right after the answer, so the tasks have already run.
    Resp vResp = call("POST", "/s/u/batch", Map.of("Content-Type", "application/x-www-form-urlencoded"),
        "cdaction=ExecuteSynchronous&task=" + URLEncoder.encode(vBatch, StandardCharsets.UTF_8));
    assertEquals(200, vResp.status(), vResp.body());
    // The body must report Finished and must not contain Failed anywhere.
    assertTrue(vResp.body().contains("status=\"Finished\"") && !vResp.body().contains("Failed"), vResp.body());
    // The copy to b.txt runs before replaceAll, yet b.txt changes too, because replaceAll covers
    // the whole docs folder: N(A)ME on "NAME" gives W, then group 1 "A", then y, so "WAy".
    assertEquals("Hello WAy, WAy", Files.readString(vRoot.resolve("docs/b.txt")));
    assertEquals("Hello WAy, WAy", Files.readString(vRoot.resolve("docs/c.txt")));
    // The last copy takes the docs folder after the rename and the replace, so only c.txt, already
    // rewritten, lands under out/docs.
    assertEquals("Hello WAy, WAy", Files.readString(vRoot.resolve("out/docs/c.txt")));
    // The rename moved a.txt away, and deleteRes removed old.txt.
    assertFalse(Files.exists(vRoot.resolve("docs/a.txt")));
    assertFalse(Files.exists(vRoot.resolve("old.txt")));
  }

  @Test
  void plainAntRunsABuildFile(@TempDir Path pDir) throws Exception {
    Path vRoot = pDir.toRealPath();
    // The input is a 40 by 20 PNG.
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", vRoot.resolve("in.png").toFile());
    // Plain Ant has no batch to define srcNode, so the build file declares it as a type. The & of
    // the params query string is written as &amp; inside the XML attribute.
    Files.writeString(vRoot.resolve("build.xml"), "<project default='main'>" + TASKDEFS
        + "<taskdef name='transform' classname='com.velvevo.m.co.ant.TransformTask'/>"
        + "<typedef name='srcNode' classname='com.velvevo.m.co.ant.AntResourceSrcNode'/>"
        + "<target name='main'><file id='root' file='" + vRoot + "'/>"
        + "<transform src='" + vRoot.resolve("in.png") + "' dst='" + vRoot.resolve("out.png") + "' params='transform=imgScale&amp;outType=PNG&amp;sizeRules=Sc(ratio%270.5%27)'/>"
        + "<deleteRes><srcNode fromId='root' path='in.png'/></deleteRes>"
        + "</target></project>");
    // init loads Ant's built-in tasks, and it must come before configureProject parses the build
    // file and the default target runs.
    Project vProject = new Project();
    vProject.init();
    ProjectHelper.configureProject(vProject, vRoot.resolve("build.xml").toFile());
    vProject.executeTarget(vProject.getDefaultTarget());
    BufferedImage vOut = ImageIO.read(vRoot.resolve("out.png").toFile());
    // Scaling 40 by 20 with the ratio 0.5 gives 20 by 10.
    assertEquals(20, vOut.getWidth());
    assertEquals(10, vOut.getHeight());
    // Tasks in a target run in order, so deleteRes removes in.png only after the transform has
    // read it.
    assertFalse(new File(vRoot.toFile(), "in.png").exists());
  }
}
