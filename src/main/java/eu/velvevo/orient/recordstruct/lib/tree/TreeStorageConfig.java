/*
 * Mutable ITreeStorageConfig whose setters each store one field and return this. A whole config
 * can therefore be built in one chained expression and passed to StructTree.setTreeConfig. Fields
 * never set keep the defaults below.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.tree.impl.IBalancingLayout;

public class TreeStorageConfig implements ITreeStorageConfig {

  /**
   * No default: null until setKeysStruct is called.
   */
  protected IStructList<?> fKeysStruct;
  protected IStructList<?> fValuesStruct;
  /**
   * false by default. The size is then never written, and a tree read back recounts its entries by
   * iterating on its first size call.
   */
  protected boolean fSizeStored;
  protected IBalancingLayout fBalancingLayout = IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT;
  /**
   * A rake splits once it holds more than this many children, e.g. at the 257th with the default
   * 256.
   */
  protected int fRakeCapacity = 256;
  /**
   * A leaf splits once it holds more than this many entries, e.g. at the 257th with the default
   * 256.
   */
  protected int fSlotCapacity = 256;
  protected ConcurrencyPolicy fConcurrencyPolicy = ConcurrencyPolicy.Shared;
  /**
   * null by default, which makes new node records go to the cluster of the record holding the
   * tree.
   */
  protected String fCluster;

  @Override
  public IStructList<?> getKeysStruct() {
    return fKeysStruct;
  }

  public TreeStorageConfig setKeysStruct(IStructList<?> pKeysStruct) {
    fKeysStruct = pKeysStruct;
    return this;
  }

  @Override
  public IStructList<?> getValuesStruct() {
    return fValuesStruct;
  }

  public TreeStorageConfig setValuesStruct(IStructList<?> pValuesStruct) {
    fValuesStruct = pValuesStruct;
    return this;
  }

  @Override
  public boolean isSizeStored() {
    return fSizeStored;
  }

  public TreeStorageConfig setSizeStored(boolean pSizeStored) {
    fSizeStored = pSizeStored;
    return this;
  }

  @Override
  public IBalancingLayout getBalancingLayout() {
    return fBalancingLayout;
  }

  public TreeStorageConfig setBalancingLayout(IBalancingLayout pBalancingLayout) {
    fBalancingLayout = pBalancingLayout;
    return this;
  }

  @Override
  public int getRakeCapacity() {
    return fRakeCapacity;
  }

  public TreeStorageConfig setRakeCapacity(int pRakeCapacity) {
    fRakeCapacity = pRakeCapacity;
    return this;
  }

  @Override
  public int getSlotCapacity() {
    return fSlotCapacity;
  }

  public TreeStorageConfig setSlotCapacity(int pSlotCapacity) {
    fSlotCapacity = pSlotCapacity;
    return this;
  }

  @Override
  public ConcurrencyPolicy getConcurrencyPolicy() {
    return fConcurrencyPolicy;
  }

  public TreeStorageConfig setConcurrencyPolicy(ConcurrencyPolicy pConcurrencyPolicy) {
    fConcurrencyPolicy = pConcurrencyPolicy;
    return this;
  }

  @Override
  public String getCluster() {
    return fCluster;
  }

  public TreeStorageConfig setCluster(String pCluster) {
    fCluster = pCluster;
    return this;
  }
}
