package eu.velvevo.wspodb.stateless.src;

import eu.velvevo.wspodb.config.WspOdbSchema;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/** A node known by its scId (the {@link WspOdbTypes#SCID} extension of its value). */
public class StatelessSrcNodeId extends StatelessSrcNode {

  /**
   * The node's value and workspace definition go to the parent class, which holds fWspDef and the
   * master value used below.
   */
  public StatelessSrcNodeId(IValueSrcContent pValue, OdbWspDefinition pWspDef) {
    super(pValue, pWspDef);
  }

  /** The scId of the node, given by the ScIdFactory manager and saved if it has none and pCreateIfNone. */
  public String getPhysicScId(boolean pCreateIfNone) {
    ValueScId vScId = getMasterValue().getExtension(WspOdbTypes.SCID);
    if (vScId != null) return vScId.getScId();
    // With no scId and pCreateIfNone false, the node stays unchanged and null is returned.
    if (!pCreateIfNone) return null;
    ScIdFactoryMgr vScIds = fWspDef.getDbDriver().getManager(WspOdbSchema.MGRKEY_SCIDFACTORY);
    String vNew = vScIds.newScId();
    getMasterValue().putExtension(WspOdbTypes.SCID, WspOdbTypes.SCID.toValue(vNew, getMasterValue()));
    // The new scId is saved at once, so a second call reads it back instead of asking the factory
    // for another id.
    save(false);
    return vNew;
  }

  /** The scId shown outside: the physical one. */
  public String getPublicScId(boolean pCreateIfNone) {
    // No node hides another here, so the public scId is always the physical one.
    return getPhysicScId(pCreateIfNone);
  }
}
