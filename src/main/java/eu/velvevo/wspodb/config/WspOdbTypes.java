package eu.velvevo.wspodb.config;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.StructLink;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.wspodb.struct.lib.ValueLifeCycle;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksUUBsp;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.StructStringCustom;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueStringCustom;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.tree.ITreeStorageConfig;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.TreeStorageConfig;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.orient.tree.impl.IBalancingLayout;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueVersion;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkActWsp;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.struct.lib.resp.ValueResps;

/**
 * The structs of the database workspaces. Struct ids are written with the values: they must never
 * change (-20 and on, apart from the ids of the users).
 */
public class WspOdbTypes {

  /** A node of a source tree (the roots in the cluster roots). */
  public static final ValueSrcContent.StructSrcContent SRC_CONTENT_ID = new ValueSrcContent.StructSrcContent(new ExtendedStructId(-20));

  /** The extension holding the scId of a node (of a root: the code of its workspace). */
  public static final ValueScId.StructScId SCID = new ValueScId.StructScId(new ExtendedStructId(-21), "scId");

  /** Link of a history entry to its live node. */
  public static final StructLink<ValueLinkTiny> LINK_LIVESRC = new StructLink<>(new ExtendedStructId(-22), ValueLinkTiny.class, "liveSrc");

  /** Link of a history entry to the next older entry of the same live node. */
  public static final StructLink<ValueLinkTiny> LINK_OLDER_HISTO = new StructLink<>(new ExtendedStructId(-23), ValueLinkTiny.class, "olderHisto");

  /** History of a live node: the link to its newest entry. */
  public static final StructLink<ValueHistoRoot> HISTO_ROOT = new StructLink<>(new ExtendedStructId(-24), ValueHistoRoot.class, "histoRoot");

  /** Extension of a proxy: the link to the node of another workspace it stands for. */
  public static final StructLink<ValueLinkTiny> PROXY = new StructLink<>(new ExtendedStructId(-25), ValueLinkTiny.class, "proxy");

  /** Extension of a node derived from another one: the link to its source (no node is derived here). */
  public static final StructLink<ValueLinkTiny> DRV_SRC = new StructLink<>(new ExtendedStructId(-26), ValueLinkTiny.class, "drvSrc");

  /** Extension of a draft: the link to the node it is a draft of (no drafts here). */
  public static final StructLink<ValueLinkTiny> DRF_SRC = new StructLink<>(new ExtendedStructId(-27), ValueLinkTiny.class, "drfSrc");

  /** Reverse links of a node to the node linking to it as a child (none here: children links are {@link TypesBase#LINK}). */
  public static final Struct<ValueRevLinksUUBsp<?>> REVLINKS_SRC_HASCHILD = new Struct<>(new ExtendedStructId(-28), ValueRevLinksUUBsp.class, "revSrcHasChild");

  /** Extension of the root of a workspace: its title, description, alias and properties. */
  public static final Struct<ValueWsp> WSP = new Struct<>(new ExtendedStructId(-29), ValueWsp.class, "wsp");

  /** The alias of a workspace (in its {@link #WSP} extension). */
  public static final StructStringCustom WSP_ALIASCODE = new StructStringCustom(new ExtendedStructId(-30), "wspAliasCode") {
    /** Keeps the index of the workspaces by alias (manager {@link WspOdbSchema#MGRKEY_WspAliasCode_INDEX}). */
    @Override
    public void onPersist(ValueStringCustom pValue, IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
      // This runs on each persist step of the alias value. A null or empty alias is skipped. A
      // removed alias drops its entry only if that entry still gives this record.
      WspOdbIndexes.onPersist(WspOdbSchema.MGRKEY_WspAliasCode_INDEX, pValue.getPojo(), pRecord, pRemovedValue);
    }
  };

  /** Extension of an item: the links to the nodes its content refers to. */
  public static final Struct<ValueItemLinks> ITEM_LINKS = new Struct<>(new ExtendedStructId(-31), ValueItemLinks.class, "itemLinks");

  /** A link of {@link #ITEM_LINKS}, its property the local reference written in the content. */
  public static final StructLink<ValueLinkProps<ValueString>> LINK_ITEM = new StructLink<>(new ExtendedStructId(-32), ValueLinkProps.class, "itemLink");

  /** Tree of the index of the nodes by scId (manager {@link WspOdbSchema#MGRKEY_SCIDINDEX}). */
  public static final StructTree<String> TREE_SCID = new StructTree<String>(new ExtendedStructId(-33), "treeScId").setTreeConfig(xIndexConfig());

  /** Tree of the index of the workspaces by alias (manager {@link WspOdbSchema#MGRKEY_WspAliasCode_INDEX}). */
  public static final StructTree<String> TREE_WSPALIASCODE = new StructTree<String>(new ExtendedStructId(-34), "treeWspAliasCode").setTreeConfig(xIndexConfig());

  /** Link to a child whose name is not checked against its key (none here: children links are {@link TypesBase#LINK}). */
  public static final IStruct<?> LINK_SRC_HASCHILD_LN = null;

  /** Storage of the index trees: string keys, a RID by key (as {@link TypesTree#TREE_VALUE}). */
  protected static TreeStorageConfig xIndexConfig() {
    // Each call builds a new config, so the two index trees share no config object. Keys are
    // stored in a list, values are RIDs, and the tree size is stored.
    return new TreeStorageConfig().setKeysStruct(TypesBase.LIST).setValuesStruct(TypesTree.LIST_FORTREE).setSizeStored(true)
        .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT).setRakeCapacity(256).setSlotCapacity(256)
        .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.Shared);
  }
  // Acts (-40 to -49)

  /** Reverse links from the tasks to their users and contents. */
  public static final Struct<ValueRevLinksAct> REVLINKS_TASK = new Struct<>(new ExtendedStructId(-40), ValueRevLinksAct.class, "revLinksTask");
  /** Reverse links from the tasks to the root of their workspace. */
  public static final Struct<ValueRevLinksAct> REVLINKS_TASK_WSP = new Struct<>(new ExtendedStructId(-41), ValueRevLinksAct.class, "revLinksTaskWsp");
  /** Link from a task to a user or a content it touches. */
  public static final StructLink<ValueLinkAct<?, ?>> LINK_TASK = new StructLink<ValueLinkAct<?, ?>>(new ExtendedStructId(-42), ValueLinkAct.class, "linkTask")
      .setBidirLink(REVLINKS_TASK, IValueLink.OnLinkedDeletion.removeLinkValue);
  /** Link from a task to the root of its workspace. */
  public static final StructLink<ValueLinkActWsp<?, ?>> LINK_TASK_WSP = new StructLink<ValueLinkActWsp<?, ?>>(new ExtendedStructId(-43), ValueLinkActWsp.class, "linkTaskWsp")
      .setBidirLink(REVLINKS_TASK_WSP, IValueLink.OnLinkedDeletion.removeLinkValue);
  /** The task extension of a node. */
  public static final ValueTask.StructTask TASK = new ValueTask.StructTask(new ExtendedStructId(-44));
  /**
   * This is the key of the task reverse links. Each key gives the RID of the task record, which
   * the task searches load to check its owner workspace.
   */
  public static final ValueRevLinkKeyAct.StructRevLinkKeyAct REVLINKKEY_ACT = new ValueRevLinkKeyAct.StructRevLinkKeyAct(new ExtendedStructId(-45));
  /** The responsibilities extension of a node. */
  public static final ValueResps.StructResps RESPS = new ValueResps.StructResps(new ExtendedStructId(-46));

  /** The roles specified on a node, by user. */
  public static final ValueRolesSpecifier.StructRolesSpecifier ROLES_SPECIFIER = new ValueRolesSpecifier.StructRolesSpecifier(new ExtendedStructId(-47));
  /** The life cycle state of a node. */
  public static final ValueLifeCycle.StructLifeCycle LIFECYCLE = new ValueLifeCycle.StructLifeCycle(new ExtendedStructId(-48));
  /** The version data of a node. */
  public static final ValueVersion.StructVersion VERSION = new ValueVersion.StructVersion(new ExtendedStructId(-49));

  /** Forces the structs above to be created. */
  public static void init() {
  }
}
