/*
 * Base for sorted map values whose entries sit in a TreeMap with natural key order, decoded from
 * the stream on first use by subclasses. Unlike ValueDictionary, values may be plain objects; only
 * those that are IValue instances are owned, recorded on removal and told of persist, events and
 * visits. All changes pass through SortedView's put, remove and entry-set iterator, which mark the
 * value dirty and call onSizeChanged when the entry count changes. Entries returned while
 * iterating cannot be changed, and sub-maps are unmodifiable views backed by fMap.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sorted map value decoded on first use into a {@link TreeMap} (keys in their natural order).
 * Values which are values are owned by the map; those removed or replaced are told at the next
 * persist. The map is changed through put, remove and the iterators of its entry set; sub-maps are
 * read-only views.
 */
public abstract class ValueSortedMapAbstract<K, V> extends ValueUpdatableLazyAbstract<SortedMap<K, V>> {

  /**
   * Null for a map built from a reader until it is decoded; the other constructors start it empty.
   * Keys must be mutually comparable, or TreeMap throws ClassCastException on put.
   */
  protected TreeMap<K, V> fMap;

  protected ArrayList<IValue<?>> fRemovedValues;

  protected final SortedView fView = new SortedView();

  /**
   * The {@link SortedMap} given by {@link #getPojo()}.
   */
  protected class SortedView extends AbstractMap<K, V> implements SortedMap<K, V> {

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
      return new AbstractSet<Map.Entry<K, V>>() {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
          unmarshall();
          final Iterator<Map.Entry<K, V>> vIt = fMap.entrySet().iterator();
          return new Iterator<Map.Entry<K, V>>() {
            Map.Entry<K, V> fLast;

            @Override
            public boolean hasNext() {
              return vIt.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
              fLast = vIt.next();
              // An immutable entry, so setValue throws UnsupportedOperationException; changes must
              // go through put.
              return new AbstractMap.SimpleImmutableEntry<K, V>(fLast);
            }

            @Override
            public void remove() {
              vIt.remove();
              onRemoveValue(fLast.getValue());
              setDirty();
              // Removing through the iterator also covers AbstractMap.clear, so clearing three
              // entries calls onSizeChanged three times.
              onSizeChanged();
            }
          };
        }

        @Override
        public int size() {
          unmarshall();
          return fMap.size();
        }
      };
    }

    @Override
    public int size() {
      unmarshall();
      return fMap.size();
    }

    @Override
    public V get(Object pKey) {
      unmarshall();
      return fMap.get(pKey);
    }

    @Override
    public boolean containsKey(Object pKey) {
      unmarshall();
      return fMap.containsKey(pKey);
    }

    @Override
    public V put(K pKey, V pValue) {
      unmarshall();
      if(pValue instanceof IValue) ((IValue<?>) pValue).setOwner(ValueSortedMapAbstract.this);
      // Checked before the put so that onSizeChanged fires only for a new key. put("a", x) on an
      // empty map fires it; a following put("a", y) does not, but it records x as removed.
      boolean vNew = !fMap.containsKey(pKey);
      V vOld = fMap.put(pKey, pValue);
      if(vOld != pValue) onRemoveValue(vOld);
      setDirty();
      if(vNew) onSizeChanged();
      return vOld;
    }

    @Override
    public V remove(Object pKey) {
      unmarshall();
      // An absent key returns null with no change; a key mapped to null is removed and recorded.
      if(!fMap.containsKey(pKey)) return null;
      V vOld = fMap.remove(pKey);
      onRemoveValue(vOld);
      setDirty();
      onSizeChanged();
      return vOld;
    }

    @Override
    public Comparator<? super K> comparator() {
      // Null means natural ordering, which is what fMap uses.
      return null;
    }

    @Override
    public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
      unmarshall();
      // The view is read-only but backed by fMap, so later puts inside the range show through it;
      // a key outside the range throws IllegalArgumentException from TreeMap.
      return Collections.unmodifiableSortedMap(fMap.subMap(pFromKey, pToKey));
    }

    @Override
    public SortedMap<K, V> headMap(K pToKey) {
      unmarshall();
      return Collections.unmodifiableSortedMap(fMap.headMap(pToKey));
    }

    @Override
    public SortedMap<K, V> tailMap(K pFromKey) {
      unmarshall();
      return Collections.unmodifiableSortedMap(fMap.tailMap(pFromKey));
    }

    @Override
    public K firstKey() {
      unmarshall();
      // An empty map throws NoSuchElementException here and in lastKey.
      return fMap.firstKey();
    }

    @Override
    public K lastKey() {
      unmarshall();
      return fMap.lastKey();
    }
  }

  protected ValueSortedMapAbstract() {
    fMap = new TreeMap<>();
  }

  protected ValueSortedMapAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
    fMap = new TreeMap<>();
  }

  protected ValueSortedMapAbstract(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  @Override
  public SortedMap<K, V> getPojo() {
    // Callers get the view, never fMap, so every change is tracked.
    return fView;
  }

  /**
   * Called when an entry is added or removed; nothing by default.
   */
  protected void onSizeChanged() {
  }

  protected void onRemoveValue(V pValue) {
    if(pValue instanceof IValue) {
      if(fRemovedValues == null) fRemovedValues = new ArrayList<>(2);
      fRemovedValues.add((IValue<?>) pValue);
    }
  }

  /**
   * After decoding: values which are values become owned by the map.
   */
  protected void ownValues() {
    for(V vValue : fMap.values()) {
      // Subclasses call this after decoding so that decoded values have this map as owner, as put
      // does for later values.
      if(vValue instanceof IValue) ((IValue<?>) vValue).setOwner(this);
    }
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Same order as ValueDictionary.onPersist: decode when the whole map is removed, then tell
    // detached removed values that are no longer present, then forward to the current IValue
    // entries.
    if(pRemovedValue) unmarshall();
    if(fRemovedValues != null) {
      ArrayList<IValue<?>> vRemoved = fRemovedValues;
      fRemovedValues = null;
      for(IValue<?> vValue : vRemoved) {
        if(!fMap.containsValue(vValue)) vValue.onPersist(pStep, pRecord, true);
      }
    }
    if(isUnmarshalled()) {
      for(V vValue : fMap.values()) {
        if(vValue instanceof IValue) ((IValue<?>) vValue).onPersist(pStep, pRecord, pRemovedValue);
      }
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if(isUnmarshalled()) {
      for(V vValue : fMap.values()) {
        if(vValue instanceof IValue) ((IValue<?>) vValue).onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      // Iterates a snapshot array, so a visitor changing the map is safe for this loop; plain
      // values are skipped.
      for(Object vValue : fMap.values().toArray()) {
        if(vValue instanceof IValue && ((IValue<?>) vValue).accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  /**
   * Copies the entries; values which are values are copied for this map.
   */
  @Override
  public <RET extends IValue<SortedMap<K, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    unmarshall();
    // pFromValue must be a ValueSortedMapAbstract, or the cast throws ClassCastException. Clearing
    // and putting through fView records the old values and calls onSizeChanged; values that are
    // not IValue are shared by reference.
    SortedMap<K, V> vFrom = ((ValueSortedMapAbstract<K, V>) pFromValue).getPojo();
    fView.clear();
    for(Map.Entry<K, V> vEntry : vFrom.entrySet()) {
      V vValue = vEntry.getValue();
      fView.put(vEntry.getKey(), vValue instanceof IValue ? (V) ((IValue<?>) vValue).copy(this, pObjective) : vValue);
    }
    return (RET) this;
  }

  public int size() {
    // Goes through the view so that the map is decoded first; isEmpty is size() == 0 of the same
    // view.
    return getPojo().size();
  }

  public boolean isEmpty() {
    return getPojo().isEmpty();
  }

  @Override
  public String toString() {
    return getStruct() + ":" + fView.toString();
  }
}
