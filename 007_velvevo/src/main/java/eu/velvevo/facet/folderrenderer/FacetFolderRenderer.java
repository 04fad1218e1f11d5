/*
 * Renders an XML document made of one empty root element. The root's qualified name and optional
 * namespace are set through setQName and setNs before rendering. getFacet serializes the document
 * afresh into an in-memory blob on each call, ignoring the item, sub-item and parameters, and
 * returns its content as a one-shot source node.
 */
package eu.velvevo.facet.folderrenderer;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.OutputStreamWriter;
import java.io.Writer;

public class FacetFolderRenderer extends Facet {
  protected String fPrefix = null;
  protected String fQName = null;
  protected String fNs = null;

  public FacetFolderRenderer(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }

  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    OutputStreamBlob vBuf = buildFolderRenderer();
    return new SrcNodeOneShot(vBuf.getInputStream(true));
  }

  public OutputStreamBlob buildFolderRenderer() throws Exception {
    // Cré un nouveau blob
    OutputStreamBlob vBuf = new OutputStreamBlob();
    // Cré le sérialiseur
    Writer vWriter = new OutputStreamWriter(vBuf, "UTF-8");
    XmlWriterAppendable vXmlW = new XmlWriterAppendable(vWriter);
    vXmlW.writeHeaderXml("UTF-8");
    // Without a namespace, the root is written as a plain open tag with no declaration.
    if (fNs == null) {
      vXmlW.writeOpenTag(fQName);
    } else {
      // A qualified name such as "a:root" gives the declaration "xmlns:a", while an unprefixed
      // name declares the default namespace with "xmlns".
      String vNsDecl = fPrefix == null ? "xmlns" : "xmlns:".concat(fPrefix);
      vXmlW.writeStartTag(fQName);
      vXmlW.writeAttribute(vNsDecl, fNs);
      vXmlW.writeEndOpenTag();
    }
    vXmlW.writeCloseTag(fQName);
    vXmlW.close();
    // Retourne le blob
    return vBuf;
  }

  public void setNs(String pNs) {
    fNs = pNs;
  }

  public void setQName(String pQName) {
    fQName = pQName;
    int vIdx = pQName.indexOf(":");
    // A colon at index 0 yields no prefix.
    if (vIdx > 0) {
      fPrefix = pQName.substring(0, vIdx);
    }
  }
}
