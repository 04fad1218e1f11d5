package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;

import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer.ECanonizerMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A node whose XML files are read in their canonical form (W3C Canonical XML, see DOMCanonizer);
 * the files that are not XML are read as they are. The nodes found from it are read the same way.
 * The aspects of the wrapped node that read its content are not given.
 */
public class SrcNodeCanonXml extends SrcNodeWrapper {

  protected final ECanonizerMode fMode;

  protected final boolean fNsPreserved;

  /**
   * @param pMode null: the default mode of DOMCanonizer.
   * @param pNsPreserved see DOMCanonizer.
   */
  public SrcNodeCanonXml(ISrcNode pSubSource, ECanonizerMode pMode, boolean pNsPreserved) {
    super(pSubSource);
    fMode = pMode;
    fNsPreserved = pNsPreserved;
  }

  @Override
  protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
    // Aspects that can read content are refused, since they would show the bytes of the sub source
    // before canonization.
    return !pDefinition.canReadContent() && super.isAspectFromSubSourceAllowed(pDefinition);
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    // Nodes found from this one keep the same mode and namespace choice.
    return new SrcNodeCanonXml(pSubSource, fMode, fNsPreserved);
  }

  /**
   * The canonical form of an XML file, the bytes of another file.
   */
  protected byte[] xGetContent() throws Exception {
    Document vDoc;
    try {
      vDoc = SrcFeatureCachedObjects.parseDom(getSubSrcNode());
    } catch (SAXException e) {
      try (InputStream vIn = getSubSrcNode().newInputStream(false)) {
        return vIn.readAllBytes();
      }
    }
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    new DOMCanonizer(vOut, fMode, fNsPreserved).canonize(vDoc);
    return vOut.toByteArray();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // The content is canonized again on each call and nothing is kept. pEnsureBuffered does not
    // matter for a stream in memory.
    return new ByteArrayInputStream(xGetContent());
  }

  @Override
  public long getContentSize() {
    // The size needs a full canonization. It is -1 for a folder, a missing file or any error.
    if (getContentStatus() != 1) return -1;
    try {
      return xGetContent().length;
    } catch (Exception e) {
      return -1;
    }
  }
}
