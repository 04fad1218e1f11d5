/*
 * Exposes one history version of a workspace source as a read-only node that can be restored into
 * its live source or removed from the history chain. The node's URI encodes a live start-point
 * record id, a history entry record id and a sub-path. getStatelessDatas decodes it, pairs the
 * history content with the live node it stands for, and caches that pair per node in the
 * thread-local database's retained objects. The other methods reach the pair through
 * getStatelessNode or getLiveNode. restoreNode clears the cache after committing, so later calls
 * resolve afresh.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.OClusterPositionFactory;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.history.IRestorableNodeAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.IIdAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessFactory;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeHisto;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

public class OdbHistorySrcNode extends OdbReadOnlySrcNode implements IRestorableNodeAspect {

  /**
   * Reads the second URI segment as cluster_position, for example "/~history/12_34/15_7/x/y" gives
   * record id 12:34. Starting indexOf at 1 skips the leading slash, so the first segment is passed
   * over.
   */
  public static ORID extractStartPointRidFromHistoUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    int vSep = pSpecialSrcUri.indexOf('_', vStart);
    int vEnd = pSpecialSrcUri.indexOf('/', vSep + 1);
    return new ORecordId(Integer.parseInt(pSpecialSrcUri.substring(vStart, vSep)), OClusterPositionFactory.INSTANCE.valueOf(Long.parseLong(pSpecialSrcUri.substring(vSep + 1, vEnd))));
  }

  /**
   * Runs the same parse one segment further on, so the example above gives 15:7.
   */
  public static ORID extractHistoRidFromHistoUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    int vSep = pSpecialSrcUri.indexOf('_', vStart);
    int vEnd = pSpecialSrcUri.indexOf('/', vSep + 1);
    return new ORecordId(Integer.parseInt(pSpecialSrcUri.substring(vStart, vSep)), OClusterPositionFactory.INSTANCE.valueOf(Long.parseLong(pSpecialSrcUri.substring(vSep + 1, vEnd))));
  }

  /**
   * Skips the first three segments and the first segment of the suffix. The example gives "/y",
   * while "/~history/12_34/15_7/x" gives an empty string, which makes the target the start point
   * itself.
   */
  public static String extractSubUriFromHistoUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/', 1) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart) + 1;
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    return vStart > 0 ? pSpecialSrcUri.substring(vStart) : "";
  }

  /**
   * Builds the URI that the extract methods parse back: the start point's writable record id, then
   * the history record's id, then the suffix, each after a slash.
   */
  protected static String buildSpecialSrcUriHisto(StatelessSrcNode pLiveStartPoint, IValueSrcContent<?> pHistoNode, String pSuffixHistoUri) {
    StringBuilder vSb = new StringBuilder(64);
    vSb.append("/~history/");
    appendRidToUri(vSb, pLiveStartPoint.getWritableValue(true).getOwnerRecord().getIdentity());
    vSb.append('/');
    appendRidToUri(vSb, pHistoNode.getOwnerRecord().getIdentity());
    vSb.append('/');
    vSb.append(pSuffixHistoUri);
    return vSb.toString();
  }

  /**
   * Holds the pair resolved for one history node: the content to show and the live node it belongs
   * to. It is kept in the retained objects, keyed by the node.
   */
  protected static class StatelessDatas {
    protected StatelessSrcNode fHistoNode;
    protected StatelessSrcNode fLiveNode;

    public StatelessDatas() {}

    public StatelessDatas(StatelessSrcNode pHistoNode, StatelessSrcNode pLiveNode) {
      fHistoNode = pHistoNode;
      fLiveNode = pLiveNode;
    }
  }

  public OdbHistorySrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  public OdbHistorySrcNode(OdbWspDefinition pWspDef, String pUri, StatelessSrcNode pHistoNode, StatelessSrcNode pLiveNode) {
    super(pWspDef, pUri);
    // Pre-seeds the cache so getStatelessDatas returns these nodes without decoding the URI, until
    // the thread's retained objects are cleared.
    fWspDefinition.getDbDriver().getThreadLocalDatabase().getRetainedObjects().put(this, new StatelessDatas(pHistoNode, pLiveNode));
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Restore is the only extra aspect on offer; id and lifecycle aspects are hidden by returning
    // null.
    if (pDefinition == IRestorableNodeAspect.TYPE) {
      return (T) this;
    } else if (pDefinition == IIdAspect.TYPE) {
      return null;
    } else if (pDefinition == ILifeCycleAspect.TYPE) {
      return null;
    } else {
      return super.getAspect(pDefinition);
    }
  }

  @Override
  public ISrcNode restoreNode(Object... pOptions) throws Exception {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // The whole content copy runs in an explicit transaction, so it either commits or rolls back
    // as one unit.
    vDb.begin();
    OptimisticUpdateAbstract<StatelessSrcNode> vResult;
    try {
      vResult = new OptimisticUpdateAbstract<StatelessSrcNode>(vDb) {
        @Override
        protected void execute() throws Exception {
          // Copies the history content into the live source reached through LINK_LIVESRC, after
          // rebuilding that node's parent chain. The result is the live node, not this history
          // node.
          StatelessSrcNode vStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
          IValueLink vLinkSrcLive = vStatelessNode.getWritableValue(false).getExtension(WspOdbTypes.LINK_LIVESRC);
          IValueSrcContent<?> vValueLiveSrc = (IValueSrcContent) vLinkSrcLive.getLinked().getValue();
          StatelessSrcNode vLiveSrc = fWspDefinition.createStatelessSrcContentFromValue(vValueLiveSrc);
          vLiveSrc.setNodeLnkParent(StatelessFactory.createParentFromChild(vLiveSrc, fWspDefinition));
          vLiveSrc.writeFrom(vStatelessNode.getWritableValue(true).getContent());
          fResult = vLiveSrc;
        }
      }.runThis();
    } catch (Throwable e) {
      // Any failure, Error included, rolls the transaction back and is rethrown wrapped.
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // Clearing the retained objects drops every cached StatelessDatas, this node's included, so
    // the next access re-resolves against the restored state.
    vDb.getRetainedObjects().clear(); // Release des objets utilisés en cache
    // The change event is sent only after the commit, and it names the live source's URI.
    fWspDefinition.dispatchSrcContentChanged(createWspSrcNode(vResult.getResult().getSrcUri()), vResult, true);
    return vResult.getResult();
  }

  @Override
  public void deletePermanentlyNode(Object... pOptions) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    vDb.begin();
    try {
      // Unlinks this entry from the singly linked history chain: HISTO_ROOT's older-entry link
      // points to the first entry, and each entry's LINK_OLDER_HISTO points to the next one. With
      // root -> A -> B -> C, removing B relinks A to C, and removing A relinks the root to B.
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          IValueLink vOlderLink;
          StatelessSrcNode vStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
          ORID vRidToRemove = vStatelessNode.getRidWritable();
          vOlderLink = vStatelessNode.getWritableValue(false).getExtension(WspOdbTypes.LINK_OLDER_HISTO);
          ORID vNextRidToLink = vOlderLink != null ? vOlderLink.getLinkedId() : null;
          // When the removed entry has an older entry, the slave flag on the link to it is
          // cleared.
          if (vNextRidToLink != null) {
            vStatelessNode.getWritableValue(false).getExtension(WspOdbTypes.LINK_OLDER_HISTO).setLinkedIsSlaveForNextSave(false);
          }
          IValueSrcContent<?> vValueLiveSrc = (IValueSrcContent) vStatelessNode.getWritableValue(false).getExtension(WspOdbTypes.LINK_LIVESRC).getLinked().getValue();
          // if first entry of chain
          if (vValueLiveSrc.getExtension(WspOdbTypes.HISTO_ROOT).getOlderEntry().getLinkedId().equals(vRidToRemove)) {
            // we relink the older entry of the chain to the linkedID of the removed entry
            vValueLiveSrc.getExtension(WspOdbTypes.HISTO_ROOT).getOlderEntry().setLinkedId(vNextRidToLink);
            // The root lives on the live source's main record, so that record is the one saved.
            vValueLiveSrc.getMainRecord().save();
            return;
          }
          // if not first entry of chain, we browse to the entry currently linking to the removed entry, in order to relink it to the next older entry
          IRecordStruct<IValueSrcContent<?>> vPrevious = vValueLiveSrc.getExtension(WspOdbTypes.HISTO_ROOT).getOlderEntry().getLinked();
          // Walks from the first entry to find the one whose older link targets the removed entry,
          // then points that link at the removed entry's older one.
          while (vPrevious != null) {
            vOlderLink = vPrevious.getValue().getExtension(WspOdbTypes.LINK_OLDER_HISTO);
            if (vOlderLink.getLinkedId().equals(vRidToRemove)) {
              vOlderLink.setLinkedId(vNextRidToLink);
              vOlderLink.getMainRecord().save();
              return;
            }
            vPrevious = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vOlderLink.getLinked();
          }
        }
      }.run();
    } catch (Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
  }

  // ========================
  // Surcharges de ISrcNode
  // ========================

  @Override
  public String getSrcId(boolean pCreateIfNone) {
    return null; // Pas d'id src dans l'historique !!
  }

  @Override
  public void overrideRoles(RolesSet pSetToUpdate) {
    // Roles are read and overridden on the live node, so a history version shares its live
    // source's roles.
    SrcFeatureRoles.overrideRoles(getLiveNode(ScSecurity.isEnhancedSecurity()), pSetToUpdate);
  }

  @Override
  public RolesSet getInheritedRoles() {
    return SrcFeatureRoles.getInheritedRoles(getLiveNode(ScSecurity.isEnhancedSecurity()));
  }

  @Override
  protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    // The live URI is answered from the resolved live node; every other key falls back to the
    // read-only node's fields.
    if (pDataKey == SrcFeatureHistory.DATAKEY_LIVEURI) {
      // L'uri du noeud live
      pFieldsToCollect.setData(pDataKey, getLiveNode(ScSecurity.isEnhancedSecurity()).getSrcUri());
    } else {
      pStatelessNode = super.fillField(pFieldsToCollect, pDataKey, pStatelessNode);
    }
    return pStatelessNode;
  }

  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    return getStatelessDatas(pCheckWspOwner).fHistoNode;
  }

  protected StatelessSrcNode getLiveNode(boolean pCheckWspOwner) {
    return getStatelessDatas(pCheckWspOwner).fLiveNode;
  }

  @SuppressWarnings("unchecked")
  protected StatelessDatas getStatelessDatas(boolean pCheckWspOwner) {
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    // A cache hit returns the pair resolved earlier on this thread's database and skips the
    // ownership check, even when the check is requested.
    StatelessDatas vResult = (StatelessDatas) vDb.getRetainedObjects().get(this);
    if (vResult != null) {
      return vResult;
    }
    vResult = new StatelessDatas();

    ORID vEntryHistoRid = extractHistoRidFromHistoUri(fUri);

    // Charge la sauvegarde historique concernée
    IValueSrcContent<?> vEntryHistoValueSrc = (IValueSrcContent) vDb.loadValue(vEntryHistoRid);
    // Retrouve le noeud live correspondant
    IValueSrcContent<?> vLiveHistoValueSrc = (IValueSrcContent) vEntryHistoValueSrc.getExtension(WspOdbTypes.LINK_LIVESRC).getLinked().getValue();
    StatelessSrcNode vLiveHistoNode = fWspDefinition.createStatelessSrcContentFromValue(vLiveHistoValueSrc);
    vLiveHistoNode.setNodeLnkParent(StatelessFactory.createParentFromChild(vLiveHistoNode, fWspDefinition));
    // Ownership is checked on the live source; a source from another workspace raises
    // ScSecurityError.
    if (pCheckWspOwner) {
      if (checkOwnerWsp(vLiveHistoNode, false) == null) {
        throw new ScSecurityError("History node not from this wsp");
      }
    }

    ORID vStartPointRid = extractStartPointRidFromHistoUri(fUri);
    StatelessSrcNode vStartPointNode = vLiveHistoNode;
    // Climbs the live node's parents until it reaches the record whose writable id matches the
    // start point in the URI. The sub-path is then appended to that ancestor's URI to name the
    // target.
    while (!vStartPointNode.getRidWritable().equals(vStartPointRid)) {
      vStartPointNode = (StatelessSrcNode) vStartPointNode.getNodeLnkParent();
    }
    String vTargetUri = vStartPointNode.getSrcUri() + extractSubUriFromHistoUri(fUri);

    // When the target is the live source itself, the history entry is shown as stored. Otherwise
    // the target is a node under the start point, and a matching version of it must be found.
    if (vTargetUri.equals(vLiveHistoNode.getSrcUri())) {
      vResult.fHistoNode = new StatelessSrcNode(vEntryHistoValueSrc, fWspDefinition);
      vResult.fLiveNode = vLiveHistoNode;
    } else {
      // Trouve le contenu live correspondant au contenu historique, sur le chemin relatif, s'il existe.
      StatelessSrcNode vLiveTargetNode = vTargetUri.equals(vStartPointNode.getSrcUri()) ? vStartPointNode
          : (StatelessSrcNode) vStartPointNode.findNodeByUri(vTargetUri);

      // When getContentStatus returns 2, the live target is used directly, stamped with the
      // entry's time.
      if (vLiveTargetNode.getContentStatus() == 2) {
        vResult.fHistoNode = new StatelessSrcNodeHisto(vLiveTargetNode, vEntryHistoValueSrc.getLastModif());
        vResult.fLiveNode = vLiveTargetNode;

      } else {
        // Trouve la sauvegarde correspondant au contenu à restaurer
        vResult.fLiveNode = vLiveTargetNode;
        long vSearchBefore = vEntryHistoValueSrc.getLastModif();
        // If the live target has not changed since the entry's time, its current content is that
        // version.
        if (vLiveTargetNode.getLastModif() <= vSearchBefore) {
          vResult.fHistoNode = new StatelessSrcNodeHisto(vLiveTargetNode, vEntryHistoValueSrc.getLastModif());
        } else {
          ValueHistoRoot vHistoRoot = vLiveTargetNode.getWritableValue(false).getExtension(WspOdbTypes.HISTO_ROOT);
          if (vHistoRoot != null) {
            // Follows older links from the first entry and stops at the first entry whose time is
            // at or before the entry's, or at the last entry in the chain. Example: entry time
            // 100, live target changed at 150, chain times 140 then 90; 140 is skipped and 90 is
            // taken, shown with time 100.
            IValueLink vLink = vHistoRoot.getOlderEntry();
            while (vLink != null && vLink.getLinked() != null) {
              IValueSrcContent<?> vHistoEntry = vLink.getLinked().getValue();
              if (vHistoEntry == null) { // Entrée d'historique liée introuvable
                break;
              }
              ValueLinkTiny vOlder = (ValueLinkTiny) vHistoEntry.getExtension(WspOdbTypes.LINK_OLDER_HISTO);
              if (vHistoEntry.getLastModif() <= vSearchBefore || vOlder == null) {
                // Each version found is wrapped so that its modification times read as the history
                // entry's time, which keeps the whole snapshot at one timestamp.
                vResult.fHistoNode = new StatelessSrcNodeHisto(vHistoEntry, fWspDefinition, vEntryHistoValueSrc.getLastModif());
                break;
              }
              vLink = vOlder;
            }
          }
          if (vResult.fHistoNode == null) { // Aucune sauvegarde trouvée : on se rabat sur la version live du contenu
            vResult.fHistoNode = new StatelessSrcNodeHisto(vLiveTargetNode, vEntryHistoValueSrc.getLastModif());
          }
        }
      }
    }
    // The pair is cached only after full resolution, so a failure above leaves no partial pair
    // behind.
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }
}
