/*
 * Builds or reuses a save-task module from its XML description, read as SAX events. The root
 * element carries the module code and an optional dropHistory flag, and it sets fModule. A nested
 * lifeCycle element then reads into that module's life cycle through a LifeCycleLoader. The root
 * must therefore be handled before any child element.
 */
package com.velvevo.m.bdp.module.save.task;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.lifecycle.LifeCycleLoader;

import org.xml.sax.Attributes;

public class HModuleSaveTaskLoader extends HModuleLoader {

  protected HModuleSaveTask fModule;
  
  /****************************************************/
  
  @Override
  public  IHModule getLoadedObject() {
    return fModule;
  }

  /****************************************************/

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()){
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fType.getModule(vCodeModule);
      // The class must match exactly, so a subclass instance registered under the same code is not
      // reused; a new HModuleSaveTask is created instead.
      if (vModule != null && vModule.getClass() == HModuleSaveTask.class) {
        fModule = (HModuleSaveTask)vModule;
      } else {
        fModule = new HModuleSaveTask(fType, vCodeModule);
      }
      String vDropHisto = pAttributes.getValue("dropHistory");
      // Only the value "always" turns history dropping on, and any other value turns it off. An
      // absent attribute leaves the current setting of a reused module unchanged.
      if (vDropHisto != null)
        fModule.setDropHistory(vDropHisto.equals("always"));
    } else {
      if(pLocalName=="lifeCycle") {
        LifeCycleLoader vLCLoader = new LifeCycleLoader(fModule.getLifeCycle(), fDataResolver);
        vLCLoader.setContext(fContext);
        vLCLoader.initSaxHandlerForElement(getXMLReader(),pUri, pLocalName, pQName, pAttributes);
      }
    }
    return true;
  }

  /****************************************************/


}
