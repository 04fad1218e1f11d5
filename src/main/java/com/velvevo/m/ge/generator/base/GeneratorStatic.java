/*
 * Runs a disk destination through lock, write and status record: initDestination takes the
 * JVM-wide lock from DestLockMgr and clears the traces, a subclass writes in generate, and
 * closeDestination derives the status from the traces, writes the sibling ".gen.xml" file and
 * releases the lock in a finally block. getDestStatus and the getters read either this run's
 * in-memory status or that file. A trace file exists only when the destination root is a
 * java.io.File.
 */
package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.xml.XmlUtil;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the generators writing to a destination folder on disk. Beside the folder "x" the file
 * "x.gen.xml" keeps the status, the user, the (text) properties and the traces of its last generation:
 * &lt;gen status="2" user="u"&gt;&lt;prop key="k" value="v"/&gt;&lt;trace type="Warning"&gt;...&lt;/trace&gt;&lt;/gen&gt;.
 */
public abstract class GeneratorStatic extends GeneratorBase implements IGeneratorStatic {

  public static final int STATUS_NONE = 0;
  public static final int STATUS_WORKING = 1;
  public static final int STATUS_OK = 2;
  public static final int STATUS_WARNING = 3;
  public static final int STATUS_FAILED = 4;
  public static final int STATUS_LOCKED = 5;

  /**
   * Indexed by the STATUS_ values above, so the order must follow them.
   */
  protected static final String[] sStatusNames = {"none", "working", "ok", "warning", "failed", "locked"};

  protected ISrcNode fDestRoot;
  protected String fDestHomePath;
  /** Account of the user of this run, null if none. */
  protected String fDestUser;
  /** Status of this run, 0 before any. */
  protected int fStatus = STATUS_NONE;

  /** Name of a destination status (0 none, 1 working, 2 ok, 3 warning, 4 failed, 5 locked). */
  public static String getGenStatusDest(int pStatus) {
    // A value outside the table is written as its number, e.g. 7 gives "7".
    return pStatus >= 0 && pStatus < sStatusNames.length ? sStatusNames[pStatus] : Integer.toString(pStatus);
  }

  @Override
  public void setDestRoot(ISrcNode pDestRoot) {
    fDestRoot = pDestRoot;
  }

  @Override
  public ISrcNode getDestRoot() {
    return fDestRoot;
  }

  public void setDestHomePath(String pPath) {
    fDestHomePath = pPath;
  }

  @Override
  public String getDestHomePath() {
    return fDestHomePath;
  }

  public void setDestUser(String pAccount) {
    fDestUser = pAccount;
  }

  @Override
  public boolean initDestination() throws Exception {
    if (!DestLockMgr.get().lockDest(fDestRoot)) {
      fStatus = STATUS_LOCKED;
      // On a lock failure the traces of the previous run are kept and the status becomes LOCKED.
      return false;
    }
    fStatus = STATUS_WORKING;
    // Clearing the traces makes the status computed at close reflect only this run.
    fTraces.clear();
    return true;
  }

  @Override
  public void closeDestination(boolean pFailed) throws Exception {
    try {
      int vStatus = STATUS_OK;
      for (Trace vTrace : fTraces) {
        // Error beats Warning whatever the order: Warning then Error gives FAILED, and Error then
        // Warning stays FAILED since a Warning only lowers OK.
        if (vTrace.fType == ILogMsg.LogType.Error || vTrace.fType == ILogMsg.LogType.FatalError) vStatus = STATUS_FAILED;
        else if (vTrace.fType == ILogMsg.LogType.Warning && vStatus == STATUS_OK) vStatus = STATUS_WARNING;
      }
      // A caller-reported failure overrides the status derived from the traces.
      fStatus = pFailed ? STATUS_FAILED : vStatus;
      File vTraceFile = xTraceFile();
      if (vTraceFile != null) {
        // The trace file sits beside the destination folder, whose parent may not exist yet.
        vTraceFile.getParentFile().mkdirs();
        try (Writer vOut = new OutputStreamWriter(Files.newOutputStream(vTraceFile.toPath()), StandardCharsets.UTF_8)) {
          IXmlWriter vXml = new XmlWriterAppendable(vOut);
          vXml.writeHeaderXml("UTF-8");
          vXml.writeStartTag("gen");
          vXml.writeAttribute("status", Integer.toString(fStatus));
          if (fDestUser != null) vXml.writeAttribute("user", fDestUser);
          vXml.writeEndOpenTag();
          for (Map.Entry<String, Object> vProp : fProps.entrySet()) {
            // Only String properties are stored, so getStoredGenProps reads back text values
            // alone.
            if (!(vProp.getValue() instanceof String)) continue;
            vXml.writeStartTag("prop");
            vXml.writeAttribute("key", vProp.getKey());
            vXml.writeAttribute("value", (String) vProp.getValue());
            vXml.writeEndEmptyTag();
          }
          for (Trace vTrace : fTraces) {
            vXml.writeStartTag("trace");
            vXml.writeAttribute("type", vTrace.fType.name());
            vXml.writeEndOpenTag();
            vXml.writeText(vTrace.fMsg);
            vXml.writeCloseTag("trace");
          }
          vXml.writeCloseTag("gen");
        }
      }
    } finally {
      // Releasing in finally frees the destination even when writing the trace file fails.
      DestLockMgr.get().unlockDest(fDestRoot);
    }
  }

  @Override
  public int getDestStatus() throws Exception {
    // This run's own status comes first, then a lock held by another generation on the same
    // destination, then the status recorded by the last generation.
    if (fStatus != STATUS_NONE) return fStatus;
    if (DestLockMgr.get().isDestWriteLocked(fDestRoot)) return STATUS_WORKING;
    Element vGen = xReadTraceFile();
    // A missing file or status attribute gives STATUS_NONE; the attribute is parsed as an integer.
    return vGen != null && vGen.hasAttribute("status") ? Integer.parseInt(vGen.getAttribute("status")) : STATUS_NONE;
  }

  /** Date of the last generation, null if none. */
  public Date getLastGen() {
    File vTraceFile = xTraceFile();
    // The date is the last-modified time of the trace file, which closeDestination rewrites at
    // each generation.
    return vTraceFile != null && vTraceFile.isFile() ? new Date(vTraceFile.lastModified()) : null;
  }

  /** Account of the user of the last generation, null if none. */
  public String getDestUser() throws Exception {
    Element vGen = xReadTraceFile();
    return vGen != null && vGen.hasAttribute("user") ? vGen.getAttribute("user") : null;
  }

  /** The text properties given to the last generation, null if none. */
  public Map<String, String> getStoredGenProps() throws Exception {
    Element vGen = xReadTraceFile();
    if (vGen == null) return null;
    NodeList vProps = vGen.getElementsByTagName("prop");
    // A file without any prop element gives null rather than an empty map.
    if (vProps.getLength() == 0) return null;
    Map<String, String> vMap = new LinkedHashMap<>();
    for (int i = 0; i < vProps.getLength(); i++) {
      Element vProp = (Element) vProps.item(i);
      vMap.put(vProp.getAttribute("key"), vProp.getAttribute("value"));
    }
    return vMap;
  }

  @Override
  public ISrcContent getTraceSrc() throws Exception {
    File vTraceFile = xTraceFile();
    return vTraceFile != null && vTraceFile.isFile() ? FsBasicFactory.newContentFromCanonicalFile(vTraceFile.getCanonicalFile()) : null;
  }

  @Override
  public IByteStream getDestOneStream(String pFormat) throws Exception {
    return null;
  }

  protected Element xReadTraceFile() throws Exception {
    File vTraceFile = xTraceFile();
    // A missing trace file gives null, which every reader treats as "no last generation".
    if (vTraceFile == null || !vTraceFile.isFile()) return null;
    return XmlUtil.INSTANCE.getDocumentBuilderFactory().newDocumentBuilder().parse(vTraceFile).getDocumentElement();
  }

  protected File xTraceFile() {
    // Destinations that are not java.io.File have no trace file, so the readers return null or
    // STATUS_NONE.
    if (!(fDestRoot instanceof File)) return null;
    File vDest = (File) fDestRoot;
    // For the destination "/out/site" this gives "/out/site.gen.xml".
    return new File(vDest.getParentFile(), vDest.getName() + ".gen.xml");
  }
}
