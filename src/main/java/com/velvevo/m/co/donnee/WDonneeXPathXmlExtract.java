package com.velvevo.m.co.donnee;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;

import eu.velvevo.core.dialog.IDialog;

import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data type "extraitxml-statique": an extract of an XML node, read once. The definition is the
 * path of the node (from the place of the definition), optionally followed by "#" and an XPath
 * expression selecting the nodes to extract: "model/part.xml#/part/title". The value is the
 * extract written as XML (the root element without expression).
 */
public class WDonneeXPathXmlExtract extends DataBase {

  protected String fExtract;

  /**
   * synchronized with the null check so the extract is built once and then shared by every reader;
   * the dialog of the first read evaluates the expression.
   */
  @Override
  public synchronized String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    if (fExtract == null) {
      String vDef = fValue.trim();
      int vHash = vDef.indexOf('#');
      // Without '#', the whole definition is the path of the node.
      Document vDoc = SrcFeatureCachedObjects.getDom(xFindNode(vHash >= 0 ? vDef.substring(0, vHash) : vDef), true);
      StringBuilder vBuf = new StringBuilder();
      if (vHash < 0) {
        vBuf.append(HDonneeUtils.hNodeToXml(vDoc.getDocumentElement()));
      } else {
        XObject vResult = xEvalXPath(xCompileXPath(vDef.substring(vHash + 1), fResolver), pDialog, vDoc);
        // Elements are written as XML, other nodes (text, attributes) as their string, all
        // concatenated without separator.
        if (vResult instanceof XNodeSet) {
          NodeList vNodes = vResult.nodelist();
          for (int i = 0; i < vNodes.getLength(); i++) {
            Node vNode = vNodes.item(i);
            vBuf.append(vNode.getNodeType() == Node.ELEMENT_NODE ? HDonneeUtils.hNodeToXml(vNode) : ZXPath.hGetNodeToString(vNode));
          }
        } else {
          // A result that is not a node-set (string, number, boolean) is written as its string.
          vBuf.append(vResult.str());
        }
      }
      fExtract = vBuf.toString();
    }
    return fExtract;
  }

  @Override
  public int getLevel() {
    return LEVEL_STATIC;
  }

}
