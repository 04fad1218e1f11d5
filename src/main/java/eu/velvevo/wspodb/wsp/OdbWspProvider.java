/*
 * Keeps the workspaces of one database in memory, one definition per root record, keyed by
 * workspace code in the order they were read or created. initProvider creates the three clusters
 * if they are missing, then walks the root cluster and indexes the children and air nodes of each
 * root. Lookups by code, by record id and by scId go through these definitions; the scId lookup
 * asks the database scId index first when the database has that manager. createWsp saves a new
 * root record and registers it under the provider lock, then writes the type meta and notifies
 * listeners outside the lock. All database work goes through callInDb, so the driver must be set
 * before initProvider or any lookup.
 */
package eu.velvevo.wspodb.wsp;

import com.velvevo.src.feature.ids.SrcFeatureIds;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;
import com.velvevo.m.bdp.item.fs.SvcRepositoryFs;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wspodb.config.WspOdbSchema;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueWsp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Element;

/**
 * The workspaces of a database (see {@link OdbWspProviderLoader}): one tree of {@link ValueSrcContent}
 * records per workspace, its root in the cluster {@link WspOdbSchema#CLUSTER_ROOTS} (scId: the code,
 * title, meta: the reference of its workspace type), the other nodes in the cluster
 * {@link #CLUSTER_SRC}, linked from their parent; the earlier contents of its files in the cluster
 * {@link WspOdbSchema#CLUSTER_HISTO}. Creation parameters: code (default:
 * generated), title, alias, and the {@link WspFeature}s publicWsp, extIt, airIt (true/false).
 */
public class OdbWspProvider implements IWspProvider, SvcRepositoryFs.IRepositoryAware {

  /**
   * Name of the cluster that holds the non-root nodes; initProvider creates it next to the roots
   * and history clusters.
   */
  public static final String CLUSTER_SRC = "wspSrc";

  /** The provider of each database driver (for the synch of database workspaces). */
  protected static final Map<IDbDriver, OdbWspProvider> sByDriver = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  /** The provider initialised on pDriver, or null. */
  public static OdbWspProvider findProvider(IDbDriver pDriver) {
    // The entry is put by initProvider, so a later initProvider of another provider on the same
    // driver replaces it.
    return sByDriver.get(pDriver);
  }

  protected IRepository fRepository;
  protected IDbDriver fDbDriver;
  protected ISrcNode fRootWspGenerations;
  protected Element fWspProviderProperties;
  protected Element fWspProperties;
  protected IHistoController fHistoController;
  protected ISnapshotController fVersionController;
  /**
   * Guarded by this object's monitor; its insertion order is the order in which
   * findWspDefByNodeRid and findStatelessNodeByScId try the workspaces, so the first match wins.
   */
  protected final Map<String, OdbWspDefinition> fDefs = new LinkedHashMap<>();
  /**
   * Listeners are called in the order they were added, whatever order value they were registered
   * with.
   */
  protected final List<IWspDefListener> fListeners = new ArrayList<>();

  @Override
  public void setRepository(IRepository pRepository) {
    fRepository = pRepository;
  }

  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  public void setRootWspGenerations(ISrcNode pRoot) {
    fRootWspGenerations = pRoot;
  }

  public void setWspProviderProperties(Element pProps) {
    fWspProviderProperties = pProps;
  }

  public void setWspProperties(Element pProps) {
    fWspProperties = pProps;
  }

  public void setHistoController(IHistoController pController) {
    fHistoController = pController;
  }

  public void setVersionController(ISnapshotController pController) {
    fVersionController = pController;
  }

  /** Reads the workspaces and the index of their nodes (creating the clusters at the first start). */
  public synchronized void initProvider() {
    WspOdbTypes.init();
    // Clearing first lets initProvider run again: the map is rebuilt from the database instead of
    // gaining duplicates.
    fDefs.clear();
    sByDriver.put(fDbDriver, this);
    callInDb(pDb -> {
      for (String vCluster : new String[] {WspOdbSchema.CLUSTER_ROOTS, CLUSTER_SRC, WspOdbSchema.CLUSTER_HISTO}) {
        // A negative id means the cluster does not exist yet, so only the first start creates
        // clusters and later starts leave them as they are.
        if (pDb.getClusterIdByName(vCluster) < 0) pDb.addCluster(vCluster, OStorage.CLUSTER_TYPE.PHYSICAL);
      }
      for (ORecordInternal<?> vRec : pDb.browseCluster(WspOdbSchema.CLUSTER_ROOTS)) {
        ValueDictionary<IValue<?>> vDict = dict(vRec);
        // dict returns null for records that are not structs or whose value is not a dictionary,
        // so such roots and other dictionaries are skipped without a definition.
        if (!(vDict instanceof ValueSrcContent)) continue;
        OdbWspDefinition vDef = new OdbWspDefinition(this, vRec.getIdentity().copy(), ((ValueSrcContent) vDict).getPublicScId(), ((ValueSrcContent) vDict).getExtension(WspOdbTypes.WSP));
        fDefs.put(vDef.getWspCode(), vDef);
        // lng gives 0 when the root has no "lm" value.
        vDef.fRootLastModif = lng(vDict, "lm");
        // Indexing starts from the empty URI prefix, so child URIs are built from the root down.
        vDef.xIndexChildren(pDb, "", (ValueSrcContent) vDict);
        vDef.xIndexAir((ValueSrcContent) vDict);
      }
      return null;
    });
  }

  @Override
  public IRepository getRepository() {
    return fRepository;
  }

  @Override
  public synchronized OdbWspDefinition getWspDefinition(String pWspCode) {
    // Null when no workspace has that code.
    return fDefs.get(pWspCode);
  }

  /** The workspace whose tree holds the record pRid, null if none. */
  public synchronized OdbWspDefinition findWspDefByNodeRid(ORID pRid) {
    // Each workspace is asked in turn; the cost grows with the number of workspaces.
    for (OdbWspDefinition vDef : fDefs.values()) {
      if (vDef.findUriByRid(pRid) != null) return vDef;
    }
    return null;
  }

  /**
   * The node of scId pScId in the trees or the air of the workspaces, with its parents; null if none.
   * The record is found by the scId index of the database ({@link WspOdbSchema#MGRKEY_SCIDINDEX}), else
   * by the index of each workspace.
   */
  @SuppressWarnings("unchecked")
  public StatelessSrcNode findStatelessNodeByScId(String pScId) {
    OdbWspDefinition[] vDefs;
    synchronized (this) {
      // The definitions are copied under the lock so that the database call and the tree searches
      // below run without holding the provider monitor.
      vDefs = fDefs.values().toArray(new OdbWspDefinition[0]);
    }
    // A one-element array lets the lambda hand the found RID back out.
    ORID[] vRid = {null};
    boolean vIndexed = callInDb(pDb -> {
      IIndexMonoDbMgr<String, ORID> vIndex = (IIndexMonoDbMgr<String, ORID>) pDb.getManager(WspOdbSchema.MGRKEY_SCIDINDEX);
      if (vIndex != null) vRid[0] = vIndex.get(pScId);
      // The result tells whether the database has an scId index at all, which decides how the
      // workspaces are searched below.
      return vIndex != null;
    });
    // With an index that does not know pScId, the search stops here with null; the air nodes of
    // the workspaces are not tried either.
    if (vIndexed && vRid[0] == null) return null;
    for (OdbWspDefinition vDef : vDefs) {
      // With a RID from the index each workspace is asked for the URI of that record; without an
      // index it is asked by scId directly.
      String vUri = vRid[0] != null ? vDef.findUriByRid(vRid[0]) : vDef.findUriByScId(pScId);
      // An empty URI is not resolved through the tree; the search falls through to the air nodes
      // of the same workspace.
      if (vUri != null && !vUri.isEmpty()) return (StatelessSrcNode) vDef.getStatelessRoot().findNodeByUri(vUri);
      StatelessSrcNode vAir = vDef.findAirNode(pScId);
      if (vAir != null) return vAir;
    }
    return null;
  }

  @Override
  public String getWspCodeOwnerFromSrcId(String pSrcId) {
    // Only ids accepted by SrcFeatureIds.isSrcId are looked up; any other id gives null.
    StatelessSrcNode vNode = SrcFeatureIds.isSrcId(pSrcId) ? findStatelessNodeByScId(SrcFeatureIds.extractIdValueFromSrcId(pSrcId)) : null;
    return vNode != null ? vNode.getWspDef().getWspCode() : null;
  }

  @Override
  public IWspDefinition createWsp(Map<String, Object> pParams, WspType pWspType) throws Exception {
    // Parameters are read with toString, so non-string values are accepted for code and title.
    String vCode = pParams != null && pParams.get("code") != null ? pParams.get("code").toString() : null;
    String vTitle = pParams != null && pParams.get("title") != null ? pParams.get("title").toString() : null;
    OdbWspDefinition vDef;
    synchronized (this) {
      if (vCode == null) {
        // The first free "odb" number is taken: with odb1 and odb2 present the code is odb3; with
        // odb1 and odb3 present it is odb2.
        int i = 1;
        while (fDefs.containsKey("odb" + i)) i++;
        vCode = "odb" + i;
      }
      // Only word characters, dots and hyphens pass: "my.wsp-1" is accepted, "my wsp" is rejected;
      // generated codes always pass.
      if (!vCode.matches("[\\w.-]+")) throw LogMgr.newException("Invalid workspace code '%s'.", vCode);
      // The check and the put below sit in the same synchronized block, so two concurrent
      // creations cannot register the same code.
      if (fDefs.containsKey(vCode)) throw LogMgr.newException("Workspace '%s' already exists.", vCode);
      // The lambda needs an effectively final copy of the code, which may have been generated
      // above.
      String vFinalCode = vCode;
      IRecordStruct<ValueSrcContent> vSaved = callInDb(pDb -> {
        IRecordStruct<ValueSrcContent> vRec = pDb.newRecord(WspOdbSchema.CLUSTER_ROOTS);
        ValueSrcContent vDict = vRec.setValue(new ValueSrcContent(vRec));
        vDict.putExtension(WspOdbTypes.SCID, WspOdbTypes.SCID.toValue(vFinalCode, vDict));
        vDict.putPojo("st", Long.valueOf(2));
        vDict.setContentName(vFinalCode);
        ValueWsp vWsp = vDict.getOrCreateExtension(WspOdbTypes.WSP);
        if (vTitle != null) vWsp.setTitle(vTitle);
        if (pParams != null) {
          if (pParams.get("alias") != null) vWsp.setAlias(pParams.get("alias").toString());
          // Each of the three features copies its own creation parameter into the workspace
          // extension.
          for (WspFeature vFeature : new WspFeature[] {WspFeature.publicWsp, WspFeature.extIt, WspFeature.airIt}) vFeature.writeUserProps2ValueWsp(pParams, vWsp);
        }
        return pDb.save(vRec);
      });
      // The definition is built from the identity of the saved record, which is known only after
      // save returns.
      vDef = new OdbWspDefinition(this, vSaved.getIdentity().copy(), vCode, vSaved.getValue().getExtension(WspOdbTypes.WSP));
      fDefs.put(vCode, vDef);
    }
    // Meta writing and listener calls run after the lock is released; a failure here leaves the
    // workspace saved and registered.
    vDef.writeWspMeta(pWspType);
    for (IWspDefListener vListener : fListeners) vListener.onWspDefEvent(new WspDefEvent(WspDefEvent.TYPE_CREATED, vDef), 0);
    return vDef;
  }

  @Override
  public void addWspDefListener(IWspDefListener pListener, int pOrder) {
    fListeners.add(pListener);
  }

  @Override
  public <T> T getAdapted(Class<T> pClass) {
    // Returns this provider for any class or interface it is an instance of, otherwise null.
    return pClass.isInstance(this) ? pClass.cast(this) : null;
  }

  /** Runs pFunction with the database of the current thread, or with a database acquired for the call. */
  public <T> T callInDb(Function<IDatabase, T> pFunction) {
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    // A database already bound to the thread belongs to the caller and is not closed here.
    if (vDb != null) return pFunction.apply(vDb);
    vDb = fDbDriver.acquireDatabase();
    try {
      return pFunction.apply(vDb);
    } finally {
      // The acquired database is closed even when pFunction throws.
      vDb.close();
    }
  }

  @SuppressWarnings("unchecked")
  static ValueDictionary<IValue<?>> dict(ORecordInternal<?> pRec) {
    if (!(pRec instanceof IRecordStruct)) return null;
    IValue<?> vValue = ((IRecordStruct<?>) pRec).getValue();
    return vValue instanceof ValueDictionary ? (ValueDictionary<IValue<?>>) vValue : null;
  }

  static String str(Map<String, IValue<?>> pDict, String pKey) {
    IValue<?> vValue = pDict.get(pKey);
    // The stored value must be a String; a missing key gives null.
    return vValue != null ? (String) vValue.getPojo() : null;
  }

  static long lng(Map<String, IValue<?>> pDict, String pKey) {
    IValue<?> vValue = pDict.get(pKey);
    // A missing key gives 0; the stored value must be a Number.
    return vValue != null ? ((Number) vValue.getPojo()).longValue() : 0;
  }
}
