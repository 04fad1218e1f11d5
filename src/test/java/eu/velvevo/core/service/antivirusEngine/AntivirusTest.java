/*
 * Tests the two antivirus services against real ClamAV programs. The first test hooks an on-virus
 * action and an activity logger that write into one list, then starts clamd on the host and port
 * the socket service is configured with. It checks that a clean stream passes, that the EICAR
 * string throws, and that both hooks fired in order; once clamd has stopped, a scan must throw.
 * The second test runs the antivirusLocal service on a clean temp file and on EICAR. startClamd
 * writes a clamd config into a temp folder under target, then polls the port until clamd accepts a
 * connection.
 */
package eu.velvevo.core.service.antivirusEngine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.antivirusEngine.clamav.SvcClamavSocket;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.test.WebAppServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;

/**
 * The antivirus engines of the shipped universe: antivirusCtrl talks to Debian's clamd (started here
 * with the shipped signature file), antivirusLocal runs Debian's clamscan.
 */
class AntivirusTest {

  /** The EICAR test string, in two parts so that this file is not detected itself. */
  static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-" + "STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

  static InputStream stream(String pText) {
    return new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void clamdPassesACleanUploadCatchesEicarAndRunsTheOnVirusActions() throws Exception {
    IUniverse vUniverse = WebAppServer.universe("main");
    // The service under the antivirus code must be the clamd socket client, or the cast fails.
    SvcClamavSocket vSvc = (SvcClamavSocket) vUniverse.getService(IAntivirusEngine.SVCCODE_antivirus);
    List<Object> vSeen = new CopyOnWriteArrayList<>();
    vSvc.addOnVirusAction(new IOnVirusAction() {
      public void execAction(IDialog pDialog) {
        // Records the message the engine put in the dialog variable, to compare it with the
        // exception message.
        vSeen.add(pDialog.getVar(KEYVAR_checkMsg));
      }

      public void initFromXml(IFragmentSaxHandler pSaxHandler, IDataResolver pDataResolver, Attributes pAttributes, IAntivirusEngine pSvc) {
      }
    });
    // Records the IRI of each logged activity type; the detection must log svc:antivirus.
    vUniverse.getActLoggers().add((pType, pParams) -> vSeen.add(pType.getIRI()));

    // clamd must be listening before check runs; the finally block stops it whatever the
    // assertions do.
    Process vClamd = startClamd(vSvc.getHost(), vSvc.getPort());
    try {
      // check returns true for a clean stream and throws AntivirusCheckException on a detection.
      assertTrue(vSvc.check(stream("a clean upload")));
      AntivirusCheckException vEx = assertThrows(AntivirusCheckException.class, () -> vSvc.check(stream(EICAR)));
      assertTrue(vEx.getMessage().contains("Eicar-Test-Signature"), vEx.getMessage());
      // Order matters: the on-virus action's message comes before the activity entry, and the
      // clean scan recorded nothing.
      assertEquals(List.of(vEx.getMessage(), "svc:antivirus"), vSeen);
    } finally {
      vClamd.destroy();
      // waitFor lets clamd exit before the next check, so that check finds nothing listening.
      vClamd.waitFor();
    }
    // Without clamd a scan fails: nothing passes unchecked.
    assertThrows(Exception.class, () -> vSvc.check(stream("a clean upload")));
  }

  @Test
  void clamscanPassesACleanFileAndCatchesEicar() throws Exception {
    assertTrue(Files.isExecutable(Path.of("/usr/bin/clamscan")), "clamscan is missing: apt-get install clamav");
    IAntivirusEngine vSvc = (IAntivirusEngine) WebAppServer.universe("main").getService("antivirusLocal");
    // The clean file is a real path under target; check takes a Path here and a stream for EICAR.
    Path vClean = Files.writeString(Files.createTempFile(Files.createDirectories(Path.of("target")), "clean", ".txt"), "a clean upload");
    assertTrue(vSvc.check(vClean));
    AntivirusCheckException vEx = assertThrows(AntivirusCheckException.class, () -> vSvc.check(stream(EICAR)));
    assertTrue(vEx.getMessage().contains("Eicar-Test-Signature"), vEx.getMessage());
  }

  /**
   * Starts Debian's clamd on pHost:pPort with the shipped signature folder, its config and log in a
   * folder of target/, and waits until it listens.
   */
  static Process startClamd(String pHost, int pPort) throws Exception {
    Path vExe = Path.of("/usr/sbin/clamd");
    assertTrue(Files.isExecutable(vExe), "clamd is missing: apt-get install clamav-daemon");
    // Each run gets its own folder under target for the config, log, pid file and captured output.
    Path vDir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "clamd").toAbsolutePath();
    // Signatures come from the antivirus.signatures property; Foreground yes keeps clamd as this
    // child process so destroy stops it, and the last empty element ends the file with a newline.
    Path vConf = Files.writeString(vDir.resolve("clamd.conf"), String.join("\n",
        "DatabaseDirectory " + System.getProperty("antivirus.signatures"), "TCPAddr " + pHost, "TCPSocket " + pPort,
        "Foreground yes", "LogFile " + vDir.resolve("clamd.log"), "PidFile " + vDir.resolve("clamd.pid"), ""));
    Path vOut = vDir.resolve("out.txt");
    // stdout and stderr both go to out.txt, which the failure message shows.
    Process vProc = new ProcessBuilder(vExe.toString(), "--config-file=" + vConf).redirectErrorStream(true).redirectOutput(vOut.toFile()).start();
    // The deadline is 60 seconds from now.
    long vEnd = System.currentTimeMillis() + 60_000;
    while (true) {
      // A successful connect means clamd listens; the probe socket is closed at once by the try
      // block.
      try (Socket vProbe = new Socket(pHost, pPort)) {
        return vProc;
      } catch (IOException e) {
        // Gives up if clamd has exited or the deadline has passed; fail throws, so the loop ends
        // there.
        if (!vProc.isAlive() || System.currentTimeMillis() > vEnd) {
          vProc.destroy();
          fail("clamd did not start: " + Files.readString(vOut));
        }
        // Retries every 200 ms, so about 300 probes fit within the deadline.
        Thread.sleep(200);
      }
    }
  }
}
