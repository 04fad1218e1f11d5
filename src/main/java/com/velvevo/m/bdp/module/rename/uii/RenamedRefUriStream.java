/*
 * Parses an XML stream lazily, the first time its content is asked for, rewrites each matching
 * reference attribute through the renaming plan and keeps the serialized bytes. getInputStream,
 * writeIn and transformAsBlob all serve those same bytes, so the source stream is read only once.
 */
package com.velvevo.m.bdp.module.rename.uii;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An XML stream whose reference attributes (pAttNs:pAttLocalName) are rewritten by a renaming
 * plan. The stream is read when first asked.
 */
public class RenamedRefUriStream implements IByteStream {

  protected InputStream fSrc;
  protected IHRenamingPlan fPlan;
  protected String fAttNs;
  protected String fAttLocalName;
  /**
   * The rewritten document as bytes; null until xResult first succeeds.
   */
  protected byte[] fResult;

  public RenamedRefUriStream(InputStream pSrc, IHRenamingPlan pPlan, ISrcNode pSrcFrom, ISrcNode pSrcTarget, String pAttNs, String pAttLocalName) {
    fSrc = pSrc;
    fPlan = pPlan;
    fAttNs = pAttNs;
    fAttLocalName = pAttLocalName;
  }

  protected byte[] xResult() throws Exception {
    // Only the first call parses, because fSrc is closed by the try below once it has been read.
    if (fResult == null) {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      Document vDoc;
      try (InputStream vIn = fSrc) {
        vDoc = vFactory.newDocumentBuilder().parse(vIn);
      }
      // The wildcard selects every element, root included, in document order.
      NodeList vElts = vDoc.getElementsByTagName("*");
      for (int i = 0; i < vElts.getLength(); i++) {
        // An empty fAttNs stands for an attribute with no namespace, which the DOM asks for as
        // null. For example, "" with "refUri" matches a plain refUri="..." attribute.
        Attr vAtt = ((Element) vElts.item(i)).getAttributeNodeNS(fAttNs.isEmpty() ? null : fAttNs, fAttLocalName);
        // The plan returns the old value itself when a reference is not renamed, so such
        // references are written back unchanged.
        if (vAtt != null) vAtt.setValue(fPlan.getNewRefUri(vAtt.getValue()));
      }
      ByteArrayOutputStream vOut = new ByteArrayOutputStream();
      // The identity transformer serializes the whole modified tree into memory.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(vDoc), new StreamResult(vOut));
      fResult = vOut.toByteArray();
    }
    return fResult;
  }

  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    return new ByteArrayInputStream(xResult());
  }

  @Override
  public void writeIn(OutputStream pOutputStream) throws Exception {
    pOutputStream.write(xResult());
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    byte[] vBytes = xResult();
    // The blob wraps the bytes already computed, so it never touches the source again, and it
    // returns itself when asked for a blob.
    return new IBlob() {
      @Override
      public long getLength() {
        return vBytes.length;
      }

      @Override
      public String getContentType() {
        return "text/xml";
      }

      @Override
      public InputStream getInputStream(boolean pClose) {
        return new ByteArrayInputStream(vBytes);
      }

      @Override
      public void writeIn(OutputStream pOut) throws Exception {
        pOut.write(vBytes);
      }

      @Override
      public IBlob transformAsBlob() {
        return this;
      }

      @Override
      public void closeStream() {
      }
    };
  }

  @Override
  public void closeStream() {
  }
}
