/*
 * Runs the diffxml Ant task from a build file written into a temporary folder, with an Ant Project
 * that configures and executes it inside this JVM, and reads the outcome from the build failure
 * message or from the property the task sets. One test runs three targets of the same build file
 * in turn: a failure on a difference, a file compared with itself, and a text report that does not
 * fail. The other gives the task a configuration file whose custom analyzers take over the
 * elements their matchers select.
 */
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
    // The two files differ only in the value of lang on /r/p, so exactly one difference is
    // expected.
    Files.writeString(pDir.resolve("a.xml"), "<r><p lang=\"fr\">un</p></r>");
    Files.writeString(pDir.resolve("b.xml"), "<r><p lang=\"en\">un</p></r>");
    // "check" keeps the task's default failOnDiff, "same" compares a.xml with itself, and "report"
    // sets failOnDiff to false so that the build goes on and the text lands in the property
    // "diffs".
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
    // The base directory is set before configureProject so that the relative file names in
    // build.xml resolve inside the temporary folder.
    vProject.setBasedir(pDir.toString());
    ProjectHelper.configureProject(vProject, vBuild);

    BuildException vFailure = assertThrows(BuildException.class, () -> vProject.executeTarget("check"));
    // The message gives the count in brackets, then one numbered line per difference with the
    // element path and the old and new values.
    assertEquals("[1] diffs :\n1 : Attribute 'lang' of /r/p changed: 'fr' -> 'en'\n", vFailure.getMessage());
    vProject.executeTarget("same");
    // With no difference the resultProperty stays unset, so getProperty returns null.
    assertEquals(null, vProject.getProperty("same"));
    vProject.executeTarget("report");
    // If the check fails, its message shows the whole property.
    assertTrue(vProject.getProperty("diffs").startsWith("[1] diffs"), vProject.getProperty("diffs"));
  }

  @Test
  void customAnalyzersReplaceTheElementsTheirMatchersSelect(@TempDir Path pDir) throws Exception {
    // Three regions change words of their text: a p with classes x and note, a plain p, and a div
    // with lang fr.
    Files.writeString(pDir.resolve("a.xml"), "<r><p class='x note'>one two three</p><p>one two three</p><div lang='fr'>un deux</div></r>");
    Files.writeString(pDir.resolve("b.xml"), "<r><p class='x note'>one six seven</p><p>one six seven</p><div lang='fr'>un trois</div></r>");
    // The analyzer put on each matched element is a threshold analyzer with an equivalence
    // threshold of 0.9 over an element analyzer.
    String vStop = "<analyzer type='eu.velvevo.diff.bcd.analyzer.ThresholdStopAnalyzer' thresholdEquiv='0.9'><subAnalyzer type='eu.velvevo.diff.bcd.analyzer.ElementAnalyzer'/></analyzer>";
    // The class selector matches the first p, which has both x and note, and the attribute matcher
    // takes the element carrying lang, the div.
    Files.writeString(pDir.resolve("config.xml"), "<diffConfig>"
        + "<customAnalyzer matcher='eu.velvevo.diff.bcd.config.HtmlEltClassMatcher' select='div.note, p.note.x'>" + vStop + "</customAnalyzer>"
        + "<customAnalyzer matcher='eu.velvevo.diff.bcd.config.HtmlAttrMatcher' attrLocalName='lang'>" + vStop + "</customAnalyzer></diffConfig>");
    Files.writeString(pDir.resolve("build.xml"), """
        <project default="report">
          <taskdef name="diffxml" classname="eu.velvevo.diff.ant.DiffXmlTask"/>
          <target name="report"><diffxml baseFile="a.xml" candidateFile="b.xml" configFile="config.xml" failOnDiff="false" resultProperty="diffs" resultFormat="text"/></target>
        </project>
        """);
    Project vProject = new Project();
    vProject.init();
    vProject.setBasedir(pDir.toString());
    ProjectHelper.configureProject(vProject, pDir.resolve("build.xml").toFile());
    vProject.executeTarget("report");
    // The matched p and div come out as whole-element replacements, while the plain p, left to the
    // default analyzers, gives a text change.
    assertEquals("[3] diffs :\n1 : Replaced element <p> at /r/p[1] by element <p> at /r/p[1]\n"
        + "2 : Changed text at /r/p[2]/text()[1]: 'one two three' -> 'one six seven'\n"
        + "3 : Replaced element <div> at /r/div by element <div> at /r/div\n", vProject.getProperty("diffs"));
  }
}
