package eu.velvevo.wspodb.wsp.prx;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Proxies: an air node of a workspace standing for a node of another one (its {@link WspOdbTypes#PROXY}
 * extension links to that node).
 */
public class NetProxyEngine {

  /** The proxy of pNode (a node of pWspDefBase) in pTargetWsp, made if it has none. */
  public static IValueSrcContentId<?> getOrCreateProxy(StatelessSrcNode pNode, OdbWspDefinition pWspDefBase, IDatabase pDb, OdbWspDefinition pTargetWsp) {
    // The proxy is looked up by the master RID of pNode, so a node already proxied in pTargetWsp
    // gets its existing proxy back.
    IValueSrcContentId<?> vProxy = pTargetWsp.findProxy(pDb, pNode.getRidMaster());
    if (vProxy != null) return vProxy;
    IRecordStruct<ValueSrcContent> vRec = pTargetWsp.xNewRecord(pDb, pNode.getContentName(), pNode.getContentStatus());
    ValueSrcContent vValue = vRec.getValue();
    // The proxy takes the last modification time of pNode.
    vValue.putPojo("lm", Long.valueOf(pNode.getLastModif()));
    vValue.putExtension(WspOdbTypes.PROXY, WspOdbTypes.PROXY.toValue(pNode.getRidMaster(), vValue));
    // The record is saved before the value is added to the air nodes of pTargetWsp.
    pDb.save(vRec);
    pTargetWsp.addAirNode(pDb, vValue);
    return vValue;
  }
}
