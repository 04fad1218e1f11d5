/*
 * Reads a responsibilities service from XML and writes it back out. On the root element,
 * xStartElement creates the WspSvcResp in fSvc. Each later resp element appends its code attribute
 * to that service's list. writeXml rebuilds the same element shape from the list, in order.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.wspsvc.WspSvcBase;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Reads the workspace service responsibilities: the responsibilities users may take on the items,
 * &lt;wspSvc type="responsibilities"&gt;&lt;resp code="..."/&gt;...&lt;/wspSvc&gt;.
 */
public class WspSvcRespLoader extends WspSvcLoaderBase {

  /** The service: the codes of the responsibilities. */
  public static class WspSvcResp extends WspSvcBase {
    /**
     * Codes are kept in the order they were read. A resp element without a code attribute adds a
     * null entry, which writeXml then writes as the attribute value.
     */
    protected List<String> fResps = new ArrayList<>();

    public WspSvcResp() {
      super("responsibilities");
    }

    public List<String> getRespCodes() {
      return fResps;
    }

    @Override
    public ISvcDialog newDialog() {
      return null;
    }

    @Override
    public void writeXml(IXmlWriter pWriter) throws Exception {
      pWriter.writeStartTag("wspSvc");
      pWriter.writeAttribute("type", "responsibilities");
      pWriter.writeEndOpenTag();
      for (String vResp : fResps) {
        pWriter.writeStartTag("resp");
        pWriter.writeAttribute("code", vResp);
        pWriter.writeEndEmptyTag();
      }
      pWriter.writeCloseTag("wspSvc");
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Child elements cast fSvc, so they depend on the root having created it first.
    if (isRootElt()) fSvc = new WspSvcResp();
    else if (pLocalName == "resp") ((WspSvcResp) fSvc).fResps.add(pAttributes.getValue("code"));
    return true;
  }
}
