/*
 * Reads a skinSet service from XML and writes it back out. The root element creates the
 * WspSvcSkinSet in fSvc, and each later skin element adds its code attribute to the list. writeXml
 * emits the wrapper and one empty skin element per code, in list order.
 */
package eu.velvevo.wsp.wspsvc.skinset;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.wspsvc.WspSvcBase;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/** Reads the workspace service skinSet: &lt;wspSvc type="skinSet"&gt;&lt;skin code="..."/&gt;...&lt;/wspSvc&gt;. */
public class WspSvcSkinSetLoader extends WspSvcLoaderBase {

  /** The service: the skin codes declared. */
  public static class WspSvcSkinSet extends WspSvcBase implements ISkinSet {
    /**
     * Codes are kept in the order they were read. A skin element without a code attribute adds a
     * null entry.
     */
    protected List<String> fSkins = new ArrayList<>();

    public WspSvcSkinSet() {
      super("skinSet");
    }

    @Override
    public List<String> getSkinCodes() {
      return fSkins;
    }

    @Override
    public ISvcDialog newDialog() {
      return null;
    }

    @Override
    public void writeXml(IXmlWriter pWriter) throws Exception {
      pWriter.writeStartTag("wspSvc");
      pWriter.writeAttribute("type", "skinSet");
      pWriter.writeEndOpenTag();
      for (String vSkin : fSkins) {
        pWriter.writeStartTag("skin");
        pWriter.writeAttribute("code", vSkin);
        pWriter.writeEndEmptyTag();
      }
      pWriter.writeCloseTag("wspSvc");
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Skin elements cast fSvc, which is only valid once the root element has created it.
    if (isRootElt()) fSvc = new WspSvcSkinSet();
    else if (pLocalName == "skin") ((WspSvcSkinSet) fSvc).fSkins.add(pAttributes.getValue("code"));
    return true;
  }
}
