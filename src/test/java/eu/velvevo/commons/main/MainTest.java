/*
 * Checks the command-line start: Main.initApplication reads an init file given as a URI and sets
 * its system properties.
 */
package eu.velvevo.commons.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line start: Main runs an init file. */
class MainTest {

  @Test
  void runsInitFileWithSystemProps(@TempDir Path pDir) throws Exception {
    Path vInit = pDir.resolve("init.xml");
    // The second property refers to the first through ${...}, so the entries apply in order. path
    // resolves against the folder of the init file.
    Files.writeString(vInit, "<initApp><systemProp key='mainTest.base' value='B'/>"
        + "<systemProp key='mainTest.derived' value='${mainTest.base}/x'/><systemProp key='mainTest.dir' path='data'/></initApp>");
    new Main().initApplication(new String[] { vInit.toUri().toString() });
    assertEquals("B/x", System.getProperty("mainTest.derived"));
    // The path is compared in canonical form.
    assertEquals(pDir.resolve("data").toFile().getCanonicalPath(), System.getProperty("mainTest.dir"));
    // A missing init file makes the start throw.
    assertThrows(Exception.class, () -> new Main().initApplication(new String[] { pDir.resolve("missing.xml").toUri().toString() }));
  }
}
