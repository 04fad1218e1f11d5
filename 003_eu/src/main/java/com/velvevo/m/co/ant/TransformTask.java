/*
 * Runs one transformation from a source file to a destination file as an Ant task, with the src,
 * dst and params attributes set before execute. execute picks a transform manager, parses params
 * as a UTF-8 query string, asks the manager for the matching transform and applies it. Failures
 * stop the build, or are logged and published as warnings when failOnError is false.
 */
package com.velvevo.m.co.ant;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformMgr;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class TransformTask extends Task {

   protected String fSrc = null;
   protected String fDst = null;
   protected String fParams = null;
   /**
    * Defaults to true, so a failed transformation stops the build unless the attribute turns this
    * off.
    */
   protected boolean fFailOnError = true;

   @Override
   public void execute() throws BuildException {
      Project vProject = getProject();
      try {
         IDialog vDialog = (IDialog) vProject.getReference("vDialog");
         // A dialog stored under the project reference "vDialog" selects the manager of its
         // universe. Without one, the shared TransformMgr.SINGLETON is used.
         ITransformMgr vTransformMgr = vDialog != null ? SvcTransform.getTransformMgr(vDialog.getUniverse()) : TransformMgr.SINGLETON;
         TfmParams vParams = TfmParams.newTfmParamsByQueryString(fParams, "UTF-8");
         ITransform vTransformer = vTransformMgr.getTransform(vParams);
         // An unset src or dst makes new File throw NullPointerException, which lands in the
         // generic catch below.
         vTransformer.transform(new File(fSrc), new File(fDst), vParams);
      } catch (BuildException e) {
         String vMsg = "Echec à la transformation\n Src='" + fSrc + "'\n Dst='" + fDst + "'\n params='" + fParams + "'";
         if (fFailOnError) {
            LogMgr.addMessage(e, vMsg);
            throw e;
         } else {
            log(vMsg + "\n" + e, Project.MSG_ERR);
            LogMgr.publishException(e, vMsg, ILogMsg.LogType.Warning);
         }
      } catch (Exception e) {
         String vMsg = "Echec à la transformation\n Src='" + fSrc + "'\n Dst='" + fDst + "'\n params='" + fParams + "'";
         if (fFailOnError) {
            LogMgr.addMessage(e, vMsg);
            // The wrapper carries the task location and the message attached to the original
            // exception.
            throw (BuildException) LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
         } else {
            log(vMsg + "\n" + e, Project.MSG_ERR);
            LogMgr.publishException(e, vMsg, ILogMsg.LogType.Warning);
         }
      }
   }

   public void setFailOnError(boolean failOnError) {
      fFailOnError = failOnError;
   }

   public boolean getFailOnError() {
      return fFailOnError;
   }

   public void setDst(String pDst) {
      fDst = pDst;
   }

   public void setSrc(String pSrc) {
      fSrc = pSrc;
   }

   public void setParams(String pParams) {
      fParams = pParams;
   }
}
