package eu.velvevo.diff.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The diffxml task in a plain build.xml, run by Ant in this JVM. */
class DiffXmlTaskTest {

  @Test
  void failsTheBuildOnADifferenceWhenAsked(@TempDir Path pDir) throws Exception {
    Files.writeString(pDir.resolve("a.xml"), "<r><p lang=\"fr\">un</p></r>");
    Files.writeString(pDir.resolve("b.xml"), "<r><p lang=\"en\">un</p></r>");
    Files.writeString(pDir.resolve("build.xml"), """
        <project name="diff" default="check">
          <taskdef name="diffxml" classname="eu.velvevo.diff.ant.DiffXmlTask"/>
          <target name="check"><diffxml baseFile="a.xml" candidateFile="b.xml"/></target>
          <target name="same"><diffxml baseFile="a.xml" candidateFile="a.xml" resultProperty="same"/></target>
          <target name="report"><diffxml baseFile="a.xml" candidateFile="b.xml" failOnDiff="false" resultProperty="diffs" resultFormat="text"/></target>
        </project>
        """);
    Project vProject = new Project();
    File vBuild = pDir.resolve("build.xml").toFile();
    vProject.init();
    vProject.setBasedir(pDir.toString());
    ProjectHelper.configureProject(vProject, vBuild);

    BuildException vFailure = assertThrows(BuildException.class, () -> vProject.executeTarget("check"));
    assertEquals("[1] diffs :\n1 : Attribute 'lang' of /r/p changed: 'fr' -> 'en'\n", vFailure.getMessage());
    vProject.executeTarget("same");
    assertEquals(null, vProject.getProperty("same"));
    vProject.executeTarget("report");
    assertTrue(vProject.getProperty("diffs").startsWith("[1] diffs"), vProject.getProperty("diffs"));
  }
}
