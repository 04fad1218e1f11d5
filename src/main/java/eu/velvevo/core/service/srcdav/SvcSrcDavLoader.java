/*
 * Builds a SvcSrcDav from its service element. The root element creates the service and declares
 * it under its code. A nested source element is parsed by a generic source-system loader. When
 * that element ends, the system it built is set on the service.
 */
package eu.velvevo.core.service.srcdav;

import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Reads a WebDAV service on a source system:
 * {@code <service type="...SvcSrcDavLoader" code="dav"><source path="folder"/></service>} (see
 * {@link SrcSystemFactory} for the source element).
 */
public class SvcSrcDavLoader extends SvcLoaderBase {

  protected ISrcSystemLoader fSrcSystemLoader;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentService = newService();
      fCurrentService.declareInUniverse(fUniverse, pAttributes.getValue("code"));
    } else if (pLocalName == "source") {
      // The source-system loader takes over the XML reader for the source element and its
      // children, so this loader sees only its end.
      fSrcSystemLoader = SrcSystemFactory.newGenericSourceSystemLoader(fCurrentService, getCurrentSrcNode(), fContext);
      fSrcSystemLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // The source system is complete only at the end of the element; clearing the loader keeps any
    // later end event from setting it again.
    if (pLocalName == "source" && fSrcSystemLoader != null) {
      ((SvcSrcDav) fCurrentService).setSrcSystem(fSrcSystemLoader.getSrcSystem());
      fSrcSystemLoader = null;
    }
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }

  /** The service read. */
  protected SvcSrcDav newService() {
    return new SvcSrcDav();
  }
}
