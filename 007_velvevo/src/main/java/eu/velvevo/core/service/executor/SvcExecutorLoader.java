/*
 * Builds an executor service from its XML declaration by reacting to SAX start elements. The root
 * element creates the SvcExecutor and registers it in the universe under its code, optionally with
 * a local executor on a fork-join pool. Executor and jobStorage children instantiate the named
 * class by reflection and let it configure itself, and jobDef children add job definitions. These
 * child branches act on the fCurrentService created by the root element, and other elements go to
 * the base loader.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.ExecutorLocal;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.service.SvcLoaderBase;

import java.util.Map;

import org.xml.sax.Attributes;

public class SvcExecutorLoader extends SvcLoaderBase {
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcExecutor();
        fCurrentService.declareInUniverse(fUniverse, vCode);
        String vPoolSize = pAttributes.getValue("poolSize");
        // poolSize sets the worker count of a ForkJoinPool in async mode (last argument true, FIFO
        // order for forked tasks), with the default thread factory and no uncaught-exception
        // handler. A later executor element replaces this executor.
        if(vPoolSize != null) {
          ExecutorLocal vExec = new ExecutorLocal();
          vExec.setThreadExecutor(new java.util.concurrent.ForkJoinPool(Integer.parseInt(vPoolSize), java.util.concurrent.ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true));
          ((SvcExecutor)fCurrentService).setExecutor(vExec);
        }
          
      } catch (Exception e) {
        // Failures here, such as a non-numeric poolSize, are logged with the code and source URI
        // rather than propagated.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else if (pLocalName == "executor") {
      String vType = pAttributes.getValue("type");
      // type must name a class with a public no-arg constructor. Errors here propagate from the
      // handler, unlike in the root element.
      Class<IExecutor.IExecutorInternal> vClass = (Class<IExecutor.IExecutorInternal>) Class.forName(vType);
      IExecutor.IExecutorInternal vExecutor = vClass.newInstance();
      // The instance may return a handler for its own child elements; when it does, that handler
      // is hooked onto the XML reader for those children.
      IFragmentSaxHandler vSaxHandler = vExecutor.initFromXml(fUniverse, fDataResolver, fContext, pAttributes);
      if (vSaxHandler != null) {
        vSaxHandler.initSaxHandlerForChildren(getXMLReader());
      }
      ((SvcExecutor)fCurrentService).setExecutor(vExecutor);
    } else if (pLocalName == "jobStorage") {
      String vType = pAttributes.getValue("type");
      Class<IJobStorage> vClass = (Class<IJobStorage>) Class.forName(vType);
      IJobStorage vJobStorage = vClass.newInstance();
      // Same self-configuration step as for the executor element.
      IFragmentSaxHandler vSaxHandler = vJobStorage.initFromXml(fUniverse, fDataResolver, fContext, pAttributes);
      if (vSaxHandler != null) {
        vSaxHandler.initSaxHandlerForChildren(getXMLReader());
      }
      ((SvcExecutor)fCurrentService).setJobStorage(vJobStorage);
    } else if (pLocalName == "jobDef") {
      SvcExecutor.JobDef vJobDef = new SvcExecutor.JobDef();
      vJobDef.setCode(pAttributes.getValue("code"));
      vJobDef.setJobClass((Class)Class.forName(pAttributes.getValue("class")));
      String vPermName = pAttributes.getValue("perm");
      // A named permission must already exist in the permission manager, otherwise loading fails
      // with ScException.
      if(vPermName != null) {
        IPermission vPerm = fUniverse.getPermissionMgr().getIfExist(vPermName);
        if(vPerm == null)
          throw new ScException("Permission not found : " + vPermName);
        vJobDef.setPerm(vPerm);
      }
      // execOptions may be CDM or JSON text; the resulting map is handed to the executor whenever
      // a job of this definition runs.
      vJobDef.setExecOptions((Map)CdmObjectBuilder.parseCdmOrJson(pAttributes.getValue("execOptions")));
      if(pAttributes.getValue("staticProps") != null) vJobDef.setStaticProps((Map)CdmObjectBuilder.parseCdmOrJson(pAttributes.getValue("staticProps")));
      ((SvcExecutor)fCurrentService).addJobDef(vJobDef);
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  
}
