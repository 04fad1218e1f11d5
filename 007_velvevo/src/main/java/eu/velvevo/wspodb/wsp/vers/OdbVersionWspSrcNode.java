/*
 * A source node of a versioned workspace that resolves child URIs and serves the search aspect
 * from the workspace definition. Outside /~versions/ paths, its stateless data comes from the
 * workspace master tree and is cached on the thread's database.
 */
package eu.velvevo.wspodb.wsp.vers;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.search.ISearchAspect;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.act.OdbWspSrcAnnot;
import eu.velvevo.wspodb.wsp.src.OdbVersionSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

public class OdbVersionWspSrcNode extends OdbVersionSrcNode {

  public OdbVersionWspSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // The workspace definition itself answers search, cast unchecked to the requested type.
    if(pDefinition == ISearchAspect.TYPE) {
      return (T) fWspDefinition;
    }
    return super.getAspect(pDefinition);
  }
  
  @Override
  protected OdbWspSrcNodeAbstract createWspSrcNode(String pUri) {
    // Children under /~annot/ become annotation nodes; any other URI stays a version node of the
    // same workspace.
    if(pUri.startsWith("/~annot/")) {
      return new OdbWspSrcAnnot(fWspDefinition, pUri);
    }
    return new OdbVersionWspSrcNode(fWspDefinition, pUri);
  }
  
  @Override
  protected StatelessDatas getStatelessDatas() {
    if(fUri.startsWith("/~versions/")) { // Case /~versions /home/~versions, correspond to this
      return super.getStatelessDatas();
    }
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // Retained objects are keyed by this node, so later calls on the same database reuse one tree
    // lookup.
    StatelessDatas vResult = (StatelessDatas) vDb.getRetainedObjects().get(this);
    if(vResult != null) {
      return vResult;
    }
    vResult = new StatelessDatas();
    IValueSrcContent<?> vWspValue = vDb.loadValue(fWspDefinition.getWspMasterRid());
    // Builds the tree from the master value, clears the root's parent link, then finds the node
    // for this URI.
    vResult = new StatelessDatas(
      (StatelessSrcNode)fWspDefinition.createStatelessSrcContentFromMaster(vWspValue).setNodeLnkParent(null).findNodeByUri(fUri)
      , null);
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }

}
