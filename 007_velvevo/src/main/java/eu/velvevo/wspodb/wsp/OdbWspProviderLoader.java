/*
 * Builds an OdbWspProvider from a SAX stream, one callback at a time. The root element creates the
 * provider and registers a universe listener that attaches the database driver and initialises the
 * provider later, at "beforeStartServices". Generation trees and the history and version
 * controllers are handed to sub-loaders. The two property elements are copied into a private DOM
 * until they close. Only one property element can be captured at a time, because fDomBuilder and
 * fDepthForDomBuilder are shared by the start, end and characters callbacks.
 */
package eu.velvevo.wspodb.wsp;

import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.IUnivEventListener;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;
import eu.velvevo.wsp.provider.IWspProvider;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OdbWspProviderLoader extends UniverseSubLoaderBase implements IObjectLoader<IWspProvider> {

  public static final String TAG_ROOTWSPGEN = "rootWspGenerations";
  
  public static final String TAG_WSPPROVPROPERTIES = "wspProviderProperties";
  
  public static final String TAG_WSPPROPERTIES = "wspProperties";
  
  public static final String TAG_HISTOCONTROLLER = "histoController";
  
  public static final String TAG_VERSIONCONTROLLER = "versionController";

  /**
   * Created on the root element; every later branch writes into it, so child elements assume the
   * root was seen first.
   */
  protected OdbWspProvider fWspProv = null;

  /**
   * Non-null only while a property element is open; while it is set, every start, end and text
   * event goes to it.
   */
  protected StreeDOMBuilder fDomBuilder = null;

  /**
   * Depth at which the captured property element opened, used by xEndElement to detect that
   * element's own closing tag.
   */
  protected int fDepthForDomBuilder = 0;

  @Override
  public IWspProvider getLoadedObject() {
    return fWspProv;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // The provider is copied to a local so the listener keeps this instance. The driver service is
    // resolved from the "svcDbDriver" code only when the event fires, so it need not exist at load
    // time. setDbDriver must run before initProvider.
    if (isRootElt()) {
      fWspProv = new OdbWspProvider();
      OdbWspProvider vWspProv = fWspProv;
      String vDriverCode = pAttributes.getValue("svcDbDriver");
      fUniverse.addUniverseEventListener("beforeStartServices", new IUnivEventListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onUniverseEvent(String pCodeEvent, Object pFrom, IUniverse pUniverse, Object... pOptions) {
          vWspProv.setDbDriver(((ISvcDbDriver) pUniverse.getService(vDriverCode)).getDbDriver());
          vWspProv.initProvider();
        }
      });

      // Le loader de l'odbWspProvider a un travail préparatoire à faire sur l'univers !
    } else if (fDomBuilder != null) {
      fDomBuilder.startElement(pUri, pLocalName, pQName, pAttributes);
    } else if (pLocalName == TAG_ROOTWSPGEN) {
      // The "type" attribute selects the loader implementation. Its tree is attached to the
      // provider as the root of generations.
      ISrcSystemLoader vSrcSytemLoader = SrcSystemFactory.getInstanceLoader(pAttributes.getValue("type"));
      vSrcSytemLoader.setOwner(fWspProv);
      vSrcSytemLoader.setContext(fContext);
      vSrcSytemLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      // On délègue le travail à l'implémentation concrète
      fWspProv.setRootWspGenerations(vSrcSytemLoader.getSrcSystem().getStartSrcNode());
    } else if (pLocalName == TAG_WSPPROVPROPERTIES) {
      // A fresh document is created for each property element. The opening element is replayed
      // into it so that element becomes the document element.
      DocumentImpl vDoc = new DocumentImpl();
      fDomBuilder = new StreeDOMBuilder(vDoc);
      fDepthForDomBuilder = fDepthTag;
      fDomBuilder.startDocument();
      fDomBuilder.startElement(pUri, pLocalName, pQName, pAttributes);
    } else if (pLocalName == TAG_WSPPROPERTIES) {
      DocumentImpl vDoc = new DocumentImpl();
      fDomBuilder = new StreeDOMBuilder(vDoc);
      fDepthForDomBuilder = fDepthTag;
      fDomBuilder.startDocument();
      fDomBuilder.startElement(pUri, pLocalName, pQName, pAttributes);      
    } else if (TAG_HISTOCONTROLLER == pLocalName) {
      String vType = pAttributes.getValue("type");
      // The "type" attribute must name a class with a public no-argument constructor, or
      // Class.forName/newInstance throws and the load fails.
      Class<?> vClass = Class.forName(vType);
      IObjectLoader<IHistoController> vSubLoader = (IObjectLoader<IHistoController>) vClass.newInstance();
      vSubLoader.setContext(fContext);
      vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      fWspProv.setHistoController(vSubLoader.getLoadedObject());
    } else if (TAG_VERSIONCONTROLLER == pLocalName) {
      String vType = pAttributes.getValue("type");
      Class<?> vClass = Class.forName(vType);
      IObjectLoader<ISnapshotController> vSubLoader = (IObjectLoader<ISnapshotController>) vClass.newInstance();
      vSubLoader.setContext(fContext);
      vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      fWspProv.setVersionController(vSubLoader.getLoadedObject());
    } else {
      // Elements matching no branch report false.
      vResult = false;
    }
    return vResult;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (fDomBuilder != null) {
      fDomBuilder.endElement(pNamespaceURI, pLocalName, pQName);
      // Depths equal means this end tag closes the element that opened the builder, not a nested
      // one. The builder is then discarded so later events are no longer captured.
      if (fDepthForDomBuilder == fDepthTag) {
        fDomBuilder.endDocument();
        if (pLocalName == TAG_WSPPROVPROPERTIES) {
          fWspProv.setWspProviderProperties(((Document) fDomBuilder.getRootNode()).getDocumentElement());
        } else {
          fWspProv.setWspProperties(((Document) fDomBuilder.getRootNode()).getDocumentElement());          
        }
        fDomBuilder = null;
      }
    }
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException {
    // Text outside a property element is dropped.
    if (fDomBuilder != null) {
      fDomBuilder.characters(ch, start, length);
    }

  }

}
