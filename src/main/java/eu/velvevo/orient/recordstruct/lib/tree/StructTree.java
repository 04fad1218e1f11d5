/*
 * Struct of tree values. readValue hands a ValueTree the reader's current position and length and
 * leaves decoding to that value; toValue turns a plain Java object into a tree. It also holds the
 * ITreeStorageConfig that each tree of this struct reads its capacities, layout and cluster from.
 * That config must be set before tree operations that need it, since ValueTree.getTreeConfig
 * throws ScException while it is null.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Map;

/**
 * Struct of a {@link ValueTree}, which holds the storage config of its trees.
 */
public class StructTree<K> extends StructAbstract<ValueTree<K, ?>> {

  protected ITreeStorageConfig fTreeConfig;

  public StructTree(int pCoreStructId, String pName) {
    super(pCoreStructId, -6, pName);
  }

  public StructTree(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, -6, pName);
  }

  public ITreeStorageConfig getTreeConfig() {
    return fTreeConfig;
  }

  /**
   * Returns this, so the config can be set in the same expression that builds the struct.
   */
  public StructTree<K> setTreeConfig(ITreeStorageConfig pTreeConfig) {
    fTreeConfig = pTreeConfig;
    return this;
  }

  @Override
  public ValueTree<K, ?> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueTree<K, Object>(this, pReader, pReader.getPosition(), pLen, pOwner);
  }

  /**
   * null gives an empty tree, a tree is copied, a map gives a tree of its entries.
   */
  @Override
  public ValueTree<K, ?> toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo == null) return new ValueTree<K, Object>(this, pOwner);
    // The tree is copied for the new owner with the forDuplicate objective rather than shared.
    if(pPojo instanceof ValueTree) return (ValueTree<K, ?>) (IValue) ((ValueTree<K, ?>) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    if(pPojo instanceof Map) {
      ValueTree<K, Object> vTree = new ValueTree<K, Object>(this, pOwner);
      // Entries go in through the tree's map view and so through put: a null key throws
      // NullPointerException, and the tree's keys must be mutually comparable.
      vTree.getPojo().putAll((Map<K, Object>) pPojo);
      return vTree;
    }
    throw new ConversionException(this, pPojo);
  }
}
