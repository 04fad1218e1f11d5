/*
 * Loads a small universe from an XML file written to a temp directory. It holds a batch service
 * and a periodic launcher whose launch runs once on a 1 s timer and stores its thread user's
 * account in a system property. The file is parsed through a pooled SAX reader with the
 * UniverseLoader's handler, but no service is started yet. After 1.5 s the property must still be
 * unset, and only after startServices does it get the account. The finally block kills the
 * universe and clears the property so later tests see neither.
 */
package eu.velvevo.core.service.periodic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** A launch is planned when its service starts, after the services it calls are linked, not while its universe loads. */
class PeriodicStartTest {

  @Test
  void launchWaitsForTheStartOfItsService(@TempDir Path pDir) throws Exception {
    Path vFile = Files.writeString(pDir.resolve("u.xml"), """
        <universe code="periodicStart">
          <service type="eu.velvevo.core.service.batch.SvcBatchLoader" code="batch">
            <taskDef localName="beanshell" className="eu.velvevo.core.service.batch.tasks.BeanshellTask"/>
          </service>
          <service type="eu.velvevo.core.service.periodic.SvcPeriodicLauncherLoader" code="periodic">
            <batchLaunch code="once" maxRuns="1" account="anonymous"><timer repeat="1s"/>
              <batch><![CDATA[<beanshell>System.setProperty("velvevo.periodicStart", eu.velvevo.commons.user.ThreadUser.getUserAccount()); null;</beanshell>]]></batch>
            </batchLaunch>
          </service>
        </universe>""");
    UniverseLoader vLoader = new UniverseLoader(null);
    vLoader.setCurrentSrc(FsMiniFactory.newNodeFromCanonicalFile(vFile.toFile(), false));
    // Borrowed from the shared pool and handed back in finally, whether or not the parse succeeds.
    XMLReader vParser = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      vLoader.initSaxHandlerForRoot(vParser);
      vParser.parse(new InputSource(vFile.toUri().toString()));
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vParser);
    }
    Universe vUniverse = (Universe) vLoader.getLoadedObject();
    try {
      // Longer than the 1 s timer, so a launch planned at load time would already have set the
      // property.
      Thread.sleep(1500);
      assertNull(System.getProperty("velvevo.periodicStart"));
      vUniverse.startServices();
      // Waits up to 3 s, in 100 ms steps, for the single run allowed by maxRuns.
      for (int i = 0; i < 30 && System.getProperty("velvevo.periodicStart") == null; i++) Thread.sleep(100);
      // The run has the user of its account.
      assertEquals("anonymous", System.getProperty("velvevo.periodicStart"));
    } finally {
      vUniverse.killUniverse();
      System.clearProperty("velvevo.periodicStart");
    }
  }
}
