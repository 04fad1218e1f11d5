/*
 * Reads the XML description of an HModuleSaveUnknown as SAX events. The module element picks or
 * creates the module. rootGenItem and uriResToScan elements configure it through setRootGenItem
 * and addUriResToScan, and any other element goes to HModuleSaveLoader. These elements cast
 * fModule, so the module element must come first.
 */
package com.velvevo.m.bdp.module.save.unknown;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.save.HModuleSaveLoader;

import eu.velvevo.commons.util.lang.Options;

import org.xml.sax.Attributes;

public class HModuleSaveUnknownLoader extends HModuleSaveLoader {

  public static final String TAG_rootGenItem  = "rootGenItem";
  public static final String TAG_uriResToScan = "uriResToScan";

  /****************************************************/

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == "module") {
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fType.getModule(vCodeModule);
      // An existing module is reused only if its class is exactly HModuleSaveUnknown; otherwise a
      // new one is created under the same code.
      if (vModule != null && vModule.getClass() == HModuleSaveUnknown.class) {
        fModule = (HModuleSaveUnknown)vModule;
      }
      else {
        fModule = new HModuleSaveUnknown(fType, vCodeModule);
      }
    }
    else if (pLocalName == TAG_rootGenItem) {
      ((HModuleSaveUnknown)fModule).setRootGenItem(pAttributes.getValue("codeModule"), Options.isTrue(pAttributes.getValue("optional")));
    }
    else if (pLocalName == TAG_uriResToScan) {
      ((HModuleSaveUnknown)fModule).addUriResToScan(pAttributes.getValue("uriRes"));
    }
    else
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    // Elements handled here report true; the result for delegated elements comes from the parent
    // loader.
    return true;
  }

  /****************************************************/

}
