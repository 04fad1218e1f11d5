package eu.velvevo.wspodb.wsp.prx;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.config.WspOdbSchema;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

/**
 * Proxies: an air node of a workspace standing for a node of another one (its {@link WspOdbTypes#PROXY}
 * extension links to that node).
 */
public class NetProxyEngine {

  /** The proxy of pNode (a node of pWspDefBase) in pTargetWsp, made if it has none. */
  public static IValueSrcContentId<?> getOrCreateProxy(StatelessSrcNode pNode, OdbWspDefinition pWspDefBase, IDatabase pDb, OdbWspDefinition pTargetWsp) {
    IValueSrcContentId<?> vProxy = pTargetWsp.findProxy(pDb, pNode.getRidMaster());
    if (vProxy != null) return vProxy;
    IRecordStruct<ValueSrcContent> vRec = pDb.newRecord(OdbWspProvider.CLUSTER_SRC);
    ValueSrcContent vValue = vRec.setValue(new ValueSrcContent(vRec));
    vValue.setContentName(pNode.getContentName());
    vValue.putPojo("st", Long.valueOf(pNode.getContentStatus()));
    vValue.putPojo("lm", Long.valueOf(pNode.getLastModif()));
    vValue.putExtension(WspOdbTypes.PROXY, WspOdbTypes.PROXY.toValue(pNode.getRidMaster(), vValue));
    ScIdFactoryMgr vScIds = pWspDefBase.getDbDriver().getManager(WspOdbSchema.MGRKEY_SCIDFACTORY);
    vValue.putExtension(WspOdbTypes.SCID, WspOdbTypes.SCID.toValue(vScIds.newScId(), vValue));
    pDb.save(vRec);
    pTargetWsp.addAirNode(pDb, vValue);
    return vValue;
  }
}
