/*
 * Handles SAX start elements while loading a generation service declaration. On the root element
 * it takes the service registered in the universe under the "code" attribute if that is a
 * SvcWspGen, or else declares a new SvcWspGen under that code. It then applies the optional
 * "shared" flag. Every other element goes to the base loader.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcWspGenLoader extends SvcWspBaseLoader{

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()){
      String vCode = pAttributes.getValue("code");
      try{
        IService vSvc = fUniverse.getService(vCode);
        // Any other service type registered under this code leads to a fresh SvcWspGen being
        // declared under the same code.
        if(vSvc != null && vSvc instanceof SvcWspGen){
          fCurrentService = (SvcWspGen)vSvc;
        } else {
          fCurrentService = new SvcWspGen().declareInUniverse(fUniverse, vCode);
        }
      } catch (Exception e){
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[]{vCode, getCurrentSrcNode().getSrcUri()});
      }
      String vShared = pAttributes.getValue("shared");
      // A missing attribute keeps the current flag; Boolean.parseBoolean makes any value other
      // than "true" (any case) false.
      if(vShared != null) ((SvcWspGen)fCurrentService).fSharedGen = Boolean.parseBoolean(vShared);
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  
}
