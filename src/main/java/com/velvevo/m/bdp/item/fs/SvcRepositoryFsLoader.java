package com.velvevo.m.bdp.item.fs;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a {@link SvcRepositoryFs}:
 * <pre>
 * &lt;service type="com.velvevo.m.bdp.item.fs.SvcRepositoryFsLoader" code="repos"
 *     packs="packs" wsps="${velvevo.data}/wsps" data="${velvevo.data}/repos" ssOfSs="packs/demo/system" anchorServices="wsp"/&gt;
 * </pre>
 * Relative paths are resolved from the folder of the file declaring it.
 */
public class SvcRepositoryFsLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      SvcRepositoryFs vSvc = new SvcRepositoryFs();
      vSvc.fPacksFolder = resolveAsPath(pAtts.getValue("packs")).toFile();
      vSvc.fWspsFolder = resolveAsPath(pAtts.getValue("wsps")).toFile();
      vSvc.fDataFolder = resolveAsPath(pAtts.getValue("data")).toFile();
      vSvc.fAnchorServices = pAtts.getValue("anchorServices");
      if (pAtts.getValue("ssOfSs") != null) vSvc.fSsOfSs = resolveAsPath(pAtts.getValue("ssOfSs")).toString();
      fCurrentService = vSvc;
      vSvc.declareInUniverse(fUniverse, pAtts.getValue("code"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAtts);
  }
}
