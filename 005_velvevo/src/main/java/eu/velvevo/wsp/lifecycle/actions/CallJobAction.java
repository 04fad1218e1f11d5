/*
 * Lifecycle action that submits a configured executor job for the item being transitioned.
 * execAction takes the item from the dialog variable "itemSrcNode", builds a JSON parameter map
 * with its workspace code and source URI, looks up the job definition named by fCallJobId in the
 * "executor" service and hands a new job to that executor. initFromXml sets the job id and the
 * failure policy.
 */
package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.service.executor.SvcExecutor;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.LcActionBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class CallJobAction extends LcActionBase {
  public final static String CURRENTWSPCODE_PARAM = "_CurrentWspCode";
  public final static String CURRENTSRCURI_PARAM = "_CurrentSrcUri";

  /**
   * This value is what execAction returns after a failure; initFromXml overwrites it from the
   * "continueIfFailed" attribute.
   */
  protected boolean fContinueIfFailed = true;
  protected String fCallJobId;


  @Override
  public boolean execAction(IDialog pDialog) {
    IWspSrc vNode = (IWspSrc) pDialog.getVar("itemSrcNode");
    try {
      IHWorkspace vWsp = vNode.getWorkspace();
      SvcExecutor vSvcExec = (SvcExecutor) pDialog.getUniverse().getService("executor");
      IExecutor vExecutor = vSvcExec.getExecutor();
      // Paramètres supplémentaires
      Map<String, Object> vJobParams = new HashMap<>();
      vJobParams.put(CURRENTWSPCODE_PARAM, vWsp.hGetCodeWorkspace());
      vJobParams.put(CURRENTSRCURI_PARAM, vNode.getSrcUri());

      SvcExecutor.JobDef vJobDef = vSvcExec.getJobDef(this.fCallJobId);
      if (vJobDef == null) throw LogMgr.newException("Unknown Job " + this.fCallJobId);

      // Parameters are passed as a JSON string, for example {"_CurrentWspCode": <workspace code>,
      // "_CurrentSrcUri": <item URI>}.
      IJob vJob = vJobDef.newJob(JsonSerializer.stringify(vJobParams));
      vExecutor.executeJob(vJob, vJobDef.getExecOptions());
      return true;
    } catch (Exception e) {
      // Failures, including an unknown job id, are logged rather than thrown; returning false
      // makes the caller's action loop stop.
      LogMgr.publishException(e, "Fail to call job for refUri : " + vNode.getSrcUri());
    }
    return this.fContinueIfFailed;
  }


  @Override
  public void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
    this.fContinueIfFailed = Options.isTrue(pAttributes.getValue("continueIfFailed"));
    this.fCallJobId = pAttributes.getValue("callJobId");
  }
}
