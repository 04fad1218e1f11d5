package eu.velvevo.wspodb.stateless.src;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

/** Builds stateless nodes from record values, with their parents. */
public class StatelessFactory {

  /** The node of pValue in the workspace of the provider holding its record, with its parents; null if no workspace holds it. */
  public static StatelessSrcNode createSrcNodeFromValue(IValueSrcContent<?> pValue, OdbWspProvider pProvider) {
    IRecordStruct<?> vRec = pValue.getMainRecord();
    // A value with no record, or whose record no workspace of the provider holds, gives null.
    OdbWspDefinition vDef = vRec != null ? pProvider.findWspDefByNodeRid(vRec.getIdentity()) : null;
    if (vDef == null) return null;
    StatelessSrcNode vNode = vDef.createStatelessSrcContentFromValue(pValue);
    // Parents are built up to the root, so the URI of the node comes from its place in the tree.
    return vNode.setNodeLnkParent(createParentFromChild(vNode, vDef));
  }

  /** The parent of pChild in the tree of pWspDef (with its own parents), null for the root. */
  public static StatelessSrcNode createParentFromChild(StatelessSrcNode pChild, OdbWspDefinition pWspDef) {
    ORID vRid = pChild.getRidMaster();
    String vUri = vRid != null ? pWspDef.findUriByRid(vRid) : null;
    // A node with no record or no known URI has no parent. The root has the empty URI, so it has
    // no parent either.
    if (vUri == null || vUri.isEmpty()) return null;
    // The parent URI is the child URI without its last segment. For example, "/a/b" gives "/a",
    // and "/a" gives "", the root.
    return (StatelessSrcNode) pWspDef.getStatelessRoot().findNodeByUri(vUri.substring(0, vUri.lastIndexOf('/')));
  }
}
