/*
 * Declares numbered struct type descriptors for tree nodes, the scheduler, blob, reverse-link and
 * value trees, a shared-tree reference and a list used as tree values, all as static constants
 * with ids 64 to 73. initInterdependentStructs then attaches each tree's storage configuration:
 * keys struct, values struct, whether size is stored, balancing layout, rake and slot capacities,
 * concurrency policy and, for two trees, a cluster. The configurations refer to structs held in
 * other static fields, here and in TypesBase, and are attached only when that method runs.
 */
package eu.velvevo.orient.recordstruct.types;

import eu.velvevo.orient.manager.blob.impl.StructBlobIndexKeys;
import eu.velvevo.orient.manager.blob.impl.StructBlobIndexValues;
import eu.velvevo.orient.manager.sharedtree.StructRefSharedTreeMap;
import eu.velvevo.orient.recordstruct.lib.base.StructList;
import eu.velvevo.orient.recordstruct.lib.tree.ITreeStorageConfig;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeRake;
import eu.velvevo.orient.recordstruct.lib.tree.StructTreeSlotKV;
import eu.velvevo.orient.recordstruct.lib.tree.TreeStorageConfig;
import eu.velvevo.orient.tree.impl.IBalancingLayout;

public abstract class TypesTree {

  // TreeNode rake (internal to tree)
  public static final StructTreeRake TREE_RAKE = new StructTreeRake(64);

  // TreeNode slot (internal to tree)
  public static final StructTreeSlotKV TREE_SLOT_KV = new StructTreeSlotKV(65);

  // Scheduler tree
  public static final StructTree TREE_SCHEDULER = new StructTree(66, "treeScheduler");

  // Blobs tree with its keys and values structs
  public static final StructTree TREE_BLOBS = new StructTree(67, "treeBlobs");
  /**
   * Keys and values structs of the blob tree, passed as its keys and values structs in
   * initInterdependentStructs.
   */
  public static final StructBlobIndexKeys TREE_BLOBS_KEYS = new StructBlobIndexKeys(68);
  public static final StructBlobIndexValues TREE_BLOBS_VALUES = new StructBlobIndexValues(69);

  // A reference to a shared tree mapping
  public static final StructRefSharedTreeMap REF_SHAREDTREE = new StructRefSharedTreeMap(70);

  // The reverse link tree for links collection
  public static final StructTree TREE_REVLINKS = new StructTree(71, "treeRevLinks");

  // List used as values struct by the trees, without move entries check
  public static final StructList LIST_FORTREE = new StructList(72, "listForTree").setMoveEntriesCheck(StructList.MoveEntriesCheck.noCheck);

  /**
   * Tree keyed by the generic TypesBase.LIST struct, configured like the reverse-link tree.
   */
  public static final StructTree TREE_VALUE = new StructTree(73, "treeString");

  /**
   * Sets the storage config of the scheduler, reverse-link, value and blob trees; every tree
   * except the blob tree uses LIST_FORTREE for its values.
   */
  public static void initInterdependentStructs() {
    // Scheduler tree: cached long keys, size not stored, incremental-insert balancing, 128-entry
    // rakes and slots, thread-safe, stored in the "index" cluster.
    TREE_SCHEDULER.setTreeConfig(new TreeStorageConfig().setKeysStruct(TypesBase.LIST_LONG_CACHED).setValuesStruct(LIST_FORTREE)
        .setSizeStored(false).setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_INCREMENTAL_INSERT).setRakeCapacity(128).setSlotCapacity(128)
        .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.ThreadSafe).setCluster("index"));

    // Reverse-link tree: RID keys, size stored, random-insert balancing, 256-entry rakes and
    // slots, shared concurrency policy and no cluster set.
    TREE_REVLINKS.setTreeConfig(new TreeStorageConfig().setKeysStruct(TypesBase.LIST_RID).setValuesStruct(LIST_FORTREE).setSizeStored(true)
        .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT).setRakeCapacity(256).setSlotCapacity(256)
        .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.Shared));

    TREE_VALUE.setTreeConfig(new TreeStorageConfig().setKeysStruct(TypesBase.LIST).setValuesStruct(LIST_FORTREE).setSizeStored(true)
        .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT).setRakeCapacity(256).setSlotCapacity(256)
        .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.Shared));
    // Blob tree: its own index key and value structs, size not stored, random-insert balancing,
    // 256 capacities, thread-safe, "index" cluster.
    TREE_BLOBS.setTreeConfig(new TreeStorageConfig().setKeysStruct(TREE_BLOBS_KEYS).setValuesStruct(TREE_BLOBS_VALUES).setSizeStored(false)
        .setBalancingLayout(IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT).setRakeCapacity(256).setSlotCapacity(256)
        .setConcurrencyPolicy(ITreeStorageConfig.ConcurrencyPolicy.ThreadSafe).setCluster("index"));
  }
}
