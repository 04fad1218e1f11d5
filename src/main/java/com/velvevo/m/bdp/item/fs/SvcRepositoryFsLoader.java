package com.velvevo.m.bdp.item.fs;

import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.wsp.provider.IWspProvider;

import org.xml.sax.Attributes;

/**
 * Loads a {@link SvcRepositoryFs}:
 * <pre>
 * &lt;service type="com.velvevo.m.bdp.item.fs.SvcRepositoryFsLoader" code="repos"
 *     packs="packs" wsps="${velvevo.data}/wsps" data="${velvevo.data}/repos" ssOfSs="packs/demo/system" anchorServices="wsp"/&gt;
 * </pre>
 * Relative paths are resolved from the folder of the file declaring it. A child
 * &lt;wspProvider type="<i>class of its loader</i>" .../&gt; gives the provider of the workspaces
 * (default: the folder wsps).
 */
public class SvcRepositoryFsLoader extends SvcLoaderBase {

  @Override
  @SuppressWarnings("unchecked")
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    // The root element builds the service before any child is read, so a wspProvider child finds
    // fCurrentService already set.
    if (isRootElt()) {
      SvcRepositoryFs vSvc = new SvcRepositoryFs();
      vSvc.fPacksFolder = resolveAsPath(pAtts.getValue("packs")).toFile();
      // wsps and ssOfSs are optional; when absent, the fields keep what SvcRepositoryFs sets.
      // packs and data are always resolved.
      if (pAtts.getValue("wsps") != null) vSvc.fWspsFolder = resolveAsPath(pAtts.getValue("wsps")).toFile();
      vSvc.fDataFolder = resolveAsPath(pAtts.getValue("data")).toFile();
      vSvc.fAnchorServices = pAtts.getValue("anchorServices");
      if (pAtts.getValue("ssOfSs") != null) vSvc.fSsOfSs = resolveAsPath(pAtts.getValue("ssOfSs")).toString();
      fCurrentService = vSvc;
      // The service is declared under the code attribute only after all its folders are set.
      vSvc.declareInUniverse(fUniverse, pAtts.getValue("code"));
      return true;
    }
    if (pLocalName.equals("wspProvider")) {
      // The type attribute names a loader class with a no-argument constructor. The cast is
      // unchecked, so a loader of something other than IWspProvider is not caught here.
      IObjectLoader<IWspProvider> vLoader = (IObjectLoader<IWspProvider>) Class.forName(pAtts.getValue("type")).getDeclaredConstructor().newInstance();
      // Universe sub loaders are set up with initSubLoader; any other loader only gets the
      // context.
      if (vLoader instanceof UniverseSubLoaderBase) initSubLoader((UniverseSubLoaderBase) vLoader);
      else vLoader.setContext(fContext);
      // From this element on, the sub loader receives the SAX events.
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAtts);
      ((SvcRepositoryFs) fCurrentService).fWspProvider = vLoader.getLoadedObject();
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAtts);
  }
}
