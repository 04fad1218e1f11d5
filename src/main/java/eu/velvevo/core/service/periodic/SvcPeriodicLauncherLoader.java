package eu.velvevo.core.service.periodic;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.executor.PeriodicTimer;
import eu.velvevo.core.service.SvcLoaderBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Loads a periodic launcher:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.periodic.SvcPeriodicLauncherLoader" code="periodic"&gt;
 *   &lt;!-- Runs a batch of the service "batch": its XML is the text of &lt;batch&gt; (CDATA). --&gt;
 *   &lt;batchLaunch code="nightly" enabled="true" account="admin" maxRuns="0"&gt;
 *     &lt;timer repeat="1d" hours="3" minutes="0" seconds="0" zone="UTC"/&gt;
 *     &lt;property key="var" value="batch variable"/&gt;
 *     &lt;batch&gt;&lt;![CDATA[&lt;sequence&gt;...&lt;/sequence&gt;]]&gt;&lt;/batch&gt;
 *   &lt;/batchLaunch&gt;
 *   &lt;!-- Creates a job of the service "executor" (jobDef code) and waits for its end. --&gt;
 *   &lt;callJobLaunch code="purge" jobCode="batchJob" enabled="true"&gt;
 *     &lt;timer repeat="1h"/&gt;
 *     &lt;property key="batch" value="..."/&gt;
 *   &lt;/callJobLaunch&gt;
 * &lt;/service&gt;
 * </pre>
 *
 * Timer attributes: see PeriodicTimer#createFromXml (repeat "1M 2d 3h 4m 5s", zone, millis,
 * seconds, minutes, hours, daysOfMonth, daysOfWeek "mon,tue...", months "jan,feb..."). enabled
 * defaults to true, maxRuns to 0 (no limit). Values pass through the ${...} system properties.
 * The enabled launches are planned when the service starts.
 */
public class SvcPeriodicLauncherLoader extends SvcLoaderBase {

  protected Attributes fLaunchAtts;
  protected String fLaunchElt;
  protected PeriodicTimer fTimer;
  protected Map<String, Object> fProps;
  protected StringBuilder fBatch;
  protected String fBatchText;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcPeriodicLauncher();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode() != null ? getCurrentSrcNode().getSrcUri() : null);
      }
    } else if (pLocalName.equals("batchLaunch") || pLocalName.equals("callJobLaunch")) {
      fLaunchElt = pLocalName;
      // Copied because SAX may reuse the Attributes object after this call. Its values are read
      // only at the end element of the launch.
      fLaunchAtts = new AttributesImpl(pAttributes);
      // Reset so a launch without timer, property or batch does not inherit those of the launch
      // before it.
      fTimer = null;
      fProps = null;
      fBatch = null;
    } else if (pLocalName.equals("timer")) {
      // A second timer element in the same launch replaces the first.
      fTimer = PeriodicTimer.createFromXml(pAttributes);
    } else if (pLocalName.equals("property")) {
      if (fProps == null)
        fProps = new HashMap<>();
      // Only the value goes through the system properties, not the key. A repeated key keeps its
      // last value.
      fProps.put(pAttributes.getValue("key"), replaceSystemProps(pAttributes.getValue("value")));
    } else if (pLocalName.equals("batch")) {
      fBatch = new StringBuilder();
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) {
    // Only the text inside a batch element is collected; any other text is ignored.
    if (fBatch != null)
      fBatch.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName.equals("batch")) {
      // Kept as a string, parsed again on every run.
      fBatchText = fBatch.toString().trim();
      fBatch = null;
    } else if (pLocalName.equals(fLaunchElt)) {
      String vCode = fLaunchAtts.getValue("code");
      // Only the exact text "false", after replacement, disables the launch; "FALSE" or "no" leave
      // it enabled.
      boolean vEnabled = !"false".equals(replaceSystemProps(fLaunchAtts.getValue("enabled")));
      String vAccount = replaceSystemProps(fLaunchAtts.getValue("account"));
      int vMaxRuns = ObjectConverter.getInt(replaceSystemProps(fLaunchAtts.getValue("maxRuns")), 0);
      // Without a timer element, a PeriodicTimer with its default settings is used.
      PeriodicTimer vTimer = fTimer != null ? fTimer : new PeriodicTimer();
      SvcPeriodicLauncher.ILaunch vLaunch;
      if (fLaunchElt.equals("batchLaunch")) {
        vLaunch = new BatchLaunch(vCode, vEnabled, vTimer, vAccount, fBatchText, vMaxRuns, fProps);
      } else {
        vLaunch = new CallJobLaunch(vCode, vEnabled, vTimer, vAccount, fProps, vMaxRuns, replaceSystemProps(fLaunchAtts.getValue("jobCode")));
      }
      ((SvcPeriodicLauncher) fCurrentService).getLaunchs().add(vLaunch);
      // Cleared so a later end element is never taken for the end of a launch.
      fLaunchElt = null;
      fLaunchAtts = null;
      fBatchText = null;
    }
  }
}
