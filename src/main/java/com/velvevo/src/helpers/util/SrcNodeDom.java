/*
 * Presents an in-memory Document as a read-only file node. SrcNodeBase supplies the name, the MIME
 * type lookup and the refusal of every write, and this class answers the status, the lookups by
 * URI and the reading. Each read serializes the same Document again, so changes made to the
 * Document after construction show in later reads.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * An XML file whose content is a DOM (serialized in UTF-8 when read), alone in its tree. Its DOM is
 * its cached DOM ({@link SrcFeatureCachedObjects#DOM_ASPECT_TYPE}).
 */
public class SrcNodeDom extends SrcNodeBase implements ICachedObjectAspect {

  protected final Document fDocument;

  protected final String fUri;

  /**
   * @param pUri URI of the node.
   */
  public SrcNodeDom(Document pDocument, String pUri) {
    fDocument = pDocument;
    fUri = pUri;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Checked before super, so the cached-DOM aspect gives this node, whose getCachedObject
    // returns fDocument without any parsing; SrcNodeBase answers every other definition and gives
    // only ISrcNode.TYPE.
    if (pDefinition == SrcFeatureCachedObjects.DOM_ASPECT_TYPE) return (T) this;
    return super.getAspect(pDefinition);
  }

  @Override
  public Object getCachedObject(boolean pBuildIfNone) {
    // pBuildIfNone has no effect, since the Document is set at construction.
    return fDocument;
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public int getContentStatus() {
    return 1;
  }

  /**
   * Unknown until serialized: -1.
   */
  @Override
  public long getContentSize() {
    return -1;
  }

  @Override
  public long getLastModif() {
    return -1;
  }

  @Override
  public String getContentType() {
    return "text/xml";
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    // A fresh Transformer on each call; with no stylesheet it copies the tree as it is, and the
    // whole output is held in memory before the stream is returned.
    Transformer vSerializer = TransformerFactory.newInstance().newTransformer();
    vSerializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    vSerializer.transform(new DOMSource(fDocument), new StreamResult(vBuf));
    return new ByteArrayInputStream(vBuf.toByteArray());
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return pListToAppend != null ? pListToAppend : new ArrayList<>();
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // Any other URI, including "" when fUri is not empty, gives a SrcNodeNull rather than null.
    return pUri.equals(fUri) ? this : new SrcNodeNull(pUri);
  }
}
