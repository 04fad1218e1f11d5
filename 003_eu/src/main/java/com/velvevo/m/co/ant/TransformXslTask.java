/*
 * Runs the XSL migration of its parent class as an Ant task and feeds each stylesheet the current
 * item, its URI, an agent and the dialog as parameters. Errors are rethrown when fFailonerror is
 * set and otherwise logged at error level.
 */
package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import org.apache.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;

import javax.xml.transform.Transformer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class TransformXslTask extends MigrateXslTask {

   protected IAgent fRefAgt = null;
   @Override
   public void execute() throws BuildException {
      Project vProject = getProject();
      try {
         super.execute();
      }
      catch (Exception e) {
         if (fFailonerror) {throw e;}
         vProject.log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR);
      }
      finally {
         // These are cleared after every run, success or failure, so a later execute of the same
         // instance does not keep them.
         fStylesheet = null;
         fXPath = null;
      }
   }

   @Override
   protected void initTransformer(Transformer pTransf, ISrcNode pSrc) {
      pTransf.setParameter("pCurrentItem", pSrc);
      pTransf.setParameter("pCurrentItemUri", pSrc.getSrcUri());
      // An agent set through refAgt takes precedence over one stored under the project reference
      // "vAgent". Either is wrapped in an XObject.
      if(fRefAgt != null)
         pTransf.setParameter("vAgent",new XObject(fRefAgt));
      else if(getProject().getReference("vAgent") != null)
         pTransf.setParameter("vAgent",new XObject(getProject().getReference("vAgent")));
      // variable de dialogue
      Object vDialog = getProject().getReference("vDialog");
      if(vDialog != null) pTransf.setParameter("vDialog",vDialog);
   }

   /**
    * The "vDialog" reference must already exist when this attribute is set. A missing dialog or an
    * unknown reference throws.
    */
   public void setRefAgt(String pRefAgt) throws Exception {
      IAgtDialog vDialog =  (IAgtDialog) getProject().getReference("vDialog");
      if(vDialog != null)
         fRefAgt = vDialog.getContextAgtProvider().getAgtPrincByRef(pRefAgt, vDialog.getContext());
      if(fRefAgt == null)
         throw LogMgr.newException("undefined RefAgt");
   }
}
