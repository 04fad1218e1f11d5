package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.m.bdp.item.fs.HSystemSpaceDef;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Reads a wsptype.xml:
 * <pre>
 * &lt;wspType key="demo" version="1.0" lang="en" title="Demo" localAutoUpdate="none|minor|medium|major|always"&gt;
 *   &lt;!-- a folder of the pack pack (default: the pack of the type) mounted at /space --&gt;
 *   &lt;systemSpace space="~param/demo" path="." pack="demo" readOnly="true" overwrite="false"/&gt;
 *   &lt;ssOverlay ssUri="/~param/demo/note.ss.xml" contentOverlay="..."/&gt;
 *   &lt;!-- a workspace service: type is a key of IRepository#getWspServiceLoaders() --&gt;
 *   &lt;wspSvc type="skinSet"&gt;...&lt;/wspSvc&gt;
 * &lt;/wspType&gt;
 * </pre>
 * The root wspOption reads an option. A workspace provider stores the reference
 * &lt;wspType key version lang/&gt; (followed by &lt;wspOption .../&gt;), read the same way: a root
 * without child is looked up in the resources.
 */
public class WspTypeContentHandler extends FragmentSaxHandlerBase {

  /**
   * Used only to find packs, both for the system spaces and for the references.
   */
  protected IResMgr fResMgr;
  protected Map<String, Class<?>> fWspServiceLoaders;
  /**
   * The first root element read. A later wspType or wspOption becomes one of its options.
   */
  protected WspType fWspType;
  /**
   * The type or option whose children are being read.
   */
  protected WspType fCurrent;
  /**
   * Set between the start and the end of a wspSvc element, null elsewhere.
   */
  protected WspSvcLoaderBase fSvcLoader;
  /** False when reading the wsptype.xml of a pack. */
  protected boolean fResolveRefs = true;

  /**
   * pWspServiceLoaders maps the type of a wspSvc element to a WspSvcLoaderBase subclass, which
   * needs a constructor without arguments.
   */
  public WspTypeContentHandler(IResMgr pResMgr, Map<String, Class<?>> pWspServiceLoaders) {
    fResMgr = pResMgr;
    fWspServiceLoaders = pWspServiceLoaders;
  }

  public WspType getWspType() {
    return fWspType;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (pLocalName == "wspType" || pLocalName == "wspOption") {
      fCurrent = pLocalName == "wspOption" ? new WspOption() : new WspType();
      fCurrent.fKey = pAtts.getValue("key");
      fCurrent.fLang = pAtts.getValue("lang");
      fCurrent.fWspVersion = new ScVersion(pAtts.getValue("version"));
      fCurrent.fTitle = pAtts.getValue("title");
      // Only a present attribute overwrites the field, so the value WspType starts with is kept
      // otherwise.
      if (pAtts.getValue("localAutoUpdate") != null) fCurrent.fLocalAutoUpdate = pAtts.getValue("localAutoUpdate");
      if (fWspType == null) {
        fWspType = fCurrent;
      } else {
        // A reference to an option after the type.
        if (fWspType.fOptions == null) fWspType.fOptions = new ArrayList<>();
        // The cast requires every element after the first to be a wspOption.
        fWspType.fOptions.add((WspOption) fCurrent);
      }
      // Set by the first systemSpace: without any, the element is a reference (see xEndElement).
      fCurrent.fSystemSpaces = null;
    } else if (pLocalName == "systemSpace") {
      String vPackKey = pAtts.getValue("pack");
      // Without a pack attribute, the pack is the one of the current type or option, looked up in
      // its language.
      ISrcNode vPack = fResMgr.findRes(vPackKey != null ? vPackKey : fCurrent.fKey, fCurrent.fLang);
      if (vPack == null) throw LogMgr.newException("Pack '%s' of the system space '%s' not found.", vPackKey != null ? vPackKey : fCurrent.fKey, pAtts.getValue("space"));
      String vPath = pAtts.getValue("path");
      // A missing path or "." mounts the whole pack. Otherwise the subfolder becomes the root of
      // the space.
      ISrcNode vSrc = vPath == null || vPath.equals(".") ? vPack : SrcFeatureRelocate.relocateAsRoot(vPack.findNodeByUri("/" + vPath));
      if (fCurrent.fSystemSpaces == null) fCurrent.fSystemSpaces = new ArrayList<>();
      // The space is read-only unless readOnly reads as false. It overwrites only when overwrite
      // reads as true.
      fCurrent.fSystemSpaces.add(new HSystemSpaceDef(pAtts.getValue("space"), vSrc, !Options.isFalse(pAtts.getValue("readOnly")), Options.isTrue(pAtts.getValue("overwrite"))));
    } else if (pLocalName == "wspSvc") {
      Class<?> vLoaderClass = fWspServiceLoaders.get(pAtts.getValue("type"));
      if (vLoaderClass == null) throw LogMgr.newException("Unknown workspace service '%s'.", pAtts.getValue("type"));
      // A fresh loader for each wspSvc element. It is handed the reader and the element just
      // started so that it reads the content.
      fSvcLoader = (WspSvcLoaderBase) vLoaderClass.getDeclaredConstructor().newInstance();
      fSvcLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAtts);
    } else if (pLocalName == "ssOverlay") {
      WspType.SsOverlay vOverlay = new WspType.SsOverlay();
      vOverlay.fSsUri = pAtts.getValue("ssUri");
      vOverlay.fContentOverlay = pAtts.getValue("contentOverlay");
      if (fCurrent.fSsOverlays == null) fCurrent.fSsOverlays = new ArrayList<>();
      fCurrent.fSsOverlays.add(vOverlay);
    }
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // The loader is read back here and then cleared, so the next wspSvc starts with a new one.
    if (pLocalName == "wspSvc" && fSvcLoader != null) {
      IWspService.IWspServiceInternal vSvc = fSvcLoader.getLoadedObject();
      if (vSvc != null) {
        // Records which loader class built the service.
        vSvc.setInitType(fSvcLoader.getClass().getName());
        if (fCurrent.fServices == null) fCurrent.fServices = new ArrayList<>();
        fCurrent.fServices.add(vSvc);
      }
      fSvcLoader = null;
    }
    // The end of a root with no systemSpace child: it is a reference to the pack of its key.
    if ((pLocalName == "wspType" || pLocalName == "wspOption") && fCurrent.fSystemSpaces == null) {
      // The nested handler below has fResolveRefs false. A pack whose wsptype.xml has no
      // systemSpace then ends with an empty list instead of looking up the same key again without
      // end.
      ISrcNode vPack = fResolveRefs ? fResMgr.findRes(fCurrent.fKey, fCurrent.fLang) : null;
      if (vPack != null) {
        // A reference: the definition is read from the wsptype.xml of the pack.
        WspTypeContentHandler vSub = new WspTypeContentHandler(fResMgr, fWspServiceLoaders);
        vSub.fResolveRefs = false;
        WspType vRead = WspType.parse(vSub, vPack.findNodeByUri("/wsptype.xml"));
        // The key, lang and version of the reference are kept. The rest of the definition comes
        // from the pack.
        fCurrent.fSystemSpaces = vRead.fSystemSpaces;
        fCurrent.fSsOverlays = vRead.fSsOverlays;
        fCurrent.fTitle = vRead.fTitle;
        fCurrent.fLocalAutoUpdate = vRead.fLocalAutoUpdate;
        fCurrent.fServices = vRead.fServices;
      } else {
        // An empty list, not null, marks the element as read: an unknown pack has no spaces.
        fCurrent.fSystemSpaces = new ArrayList<>();
      }
    }
  }
}
