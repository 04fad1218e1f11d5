/*
 * Keeps string keys and owned values in a LinkedHashMap that is decoded from the stream on first
 * use and written back as a count followed by key and value pairs. Every Map method of the class
 * delegates to the inner view fView. Each overridden method of the view first calls unmarshall.
 * Its put, remove and entry-set iterator are the only paths that change fMap, so every write sets
 * the owner, marks the value dirty and records the displaced values. onPersist tells the recorded
 * values that they were removed, then forwards the event to the current values.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map of values by string key, in insertion order: count then key and value pairs. The values are
 * owned by the dictionary; the values removed or replaced are told at the next persist.
 */
public class ValueDictionary<V extends IValue<?>> extends ValueUpdatableLazyAbstract<Map<String, V>> implements Map<String, V>, IJsonisable {

  /**
   * Stays null for a dictionary built from a reader until it is decoded; the constructor taking
   * only an owner starts it empty.
   */
  protected LinkedHashMap<String, V> fMap;

  /** Values removed or replaced since the last persist. */
  protected ArrayList<IValue<?>> fRemovedValues;

  /**
   * The inherited AbstractMap methods (putAll, clear, keySet, values, containsValue, isEmpty,
   * equals) all run through entrySet, put and remove. So clear removes through the iterator and
   * records every value, and putAll calls put once per entry.
   */
  protected final AbstractMap<String, V> fView = new AbstractMap<String, V>() {
    @Override
    public Set<Map.Entry<String, V>> entrySet() {
      unmarshall();
      return new AbstractSet<Map.Entry<String, V>>() {
        @Override
        public Iterator<Map.Entry<String, V>> iterator() {
          unmarshall();
          final Iterator<Map.Entry<String, V>> vIt = fMap.entrySet().iterator();
          return new Iterator<Map.Entry<String, V>>() {
            // The last returned entry is kept so that its value can still be recorded after
            // vIt.remove() has dropped it.
            Map.Entry<String, V> fLast;

            @Override
            public boolean hasNext() {
              return vIt.hasNext();
            }

            @Override
            public Map.Entry<String, V> next() {
              fLast = vIt.next();
              // The returned entry is a copy. setValue therefore also goes through the
              // dictionary's put, so ownership, dirty state and the displaced value are handled.
              // Putting to an existing key of a LinkedHashMap does not change its structure, so
              // the iteration in progress can continue.
              return new AbstractMap.SimpleEntry<String, V>(fLast) {
                @Override
                public V setValue(V pValue) {
                  super.setValue(pValue);
                  return ValueDictionary.this.put(getKey(), pValue);
                }
              };
            }

            @Override
            public void remove() {
              vIt.remove();
              onRemoveEntry(fLast.getValue());
              setDirty();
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
    public V put(String pKey, V pValue) {
      unmarshall();
      // Ownership is set before storing. Null values are allowed and kept as entries.
      if(pValue != null) pValue.setOwner(ValueDictionary.this);
      V vOld = fMap.put(pKey, pValue);
      // The comparison is by identity: putting the same instance again under its key records
      // nothing as removed.
      if(vOld != pValue) onRemoveEntry(vOld);
      setDirty();
      return vOld;
    }

    @Override
    public V remove(Object pKey) {
      unmarshall();
      // This check tells an absent key, which changes nothing and leaves the value clean, from a
      // key mapped to null, which is removed and marks the value dirty.
      if(!fMap.containsKey(pKey)) return null;
      V vOld = fMap.remove(pKey);
      onRemoveEntry(vOld);
      setDirty();
      return vOld;
    }
  };

  public ValueDictionary(IValueOwnerAware pOwner) {
    super(pOwner);
    fMap = new LinkedHashMap<>();
  }

  protected ValueDictionary(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.DICTIONARY;
  }

  @Override
  public Map<String, V> getPojo() {
    // The dictionary is its own Java object, so changes made through it still go through the view
    // and are tracked.
    return this;
  }

  /**
   * Puts a Java object converted into a value by its bound struct (a value is put as is).
   */
  public V putPojo(String pKey, Object pPojo) {
    // A null pojo is stored as a null entry, not converted.
    return put(pKey, pPojo != null ? (V) StructProvider.toValue(pPojo, this) : null);
  }

  /**
   * Puts each entry of pMap as by {@link #putPojo(String, Object)}.
   */
  public void putAllPojo(Map<?, ?> pMap) {
    for(Map.Entry<?, ?> vEntry : pMap.entrySet()) {
      putPojo(String.valueOf(vEntry.getKey()), vEntry.getValue());
    }
  }

  /**
   * Writes the dictionary as a JSON object of the Java objects of its values (a jsonisable value
   * writes itself).
   */
  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    // entrySet triggers decoding. A null value is written as a JSON null through val.
    for(Map.Entry<String, V> vEntry : entrySet()) {
      pJson.key(vEntry.getKey());
      V vValue = vEntry.getValue();
      if(vValue instanceof IJsonisable) ((IJsonisable) vValue).writeJson(pJson);
      else pJson.val(vValue != null ? vValue.getPojo() : null);
    }
    pJson.endObject();
  }

  protected void onRemoveEntry(V pValue) {
    if(pValue != null) {
      // Null values are not recorded. The list is created only on the first removal.
      if(fRemovedValues == null) fRemovedValues = new ArrayList<>(2);
      fRemovedValues.add(pValue);
    }
  }

  @Override
  public <RET extends IValue<Map<String, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    unmarshall();
    // pFromValue must be a ValueDictionary, or the cast throws ClassCastException. clear() first
    // records all current values as removed; each source value is then copied with this dictionary
    // as owner.
    ValueDictionary<V> vFrom = (ValueDictionary<V>) pFromValue;
    clear();
    for(Map.Entry<String, V> vEntry : vFrom.entrySet()) {
      V vValue = vEntry.getValue();
      put(vEntry.getKey(), vValue != null ? (V) vValue.copy(this, pObjective) : null);
    }
    return (RET) this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // When the whole dictionary is being removed, it is decoded first so its values can be told
    // below.
    if(pRemovedValue) unmarshall();
    if(fRemovedValues != null) {
      ArrayList<IValue<?>> vRemoved = fRemovedValues;
      // The list is detached before the calls, so removals recorded while the values are told go
      // to a new list and wait for the next persist.
      fRemovedValues = null;
      for(IValue<?> vValue : vRemoved) {
        // A recorded value that is again in the map, for example put back under another key, is
        // not told it was removed; containsValue compares with equals.
        if(!fMap.containsValue(vValue)) vValue.onPersist(pStep, pRecord, true);
      }
    }
    // A dictionary that was never decoded forwards nothing to its values.
    if(isUnmarshalled()) {
      for(V vValue : fMap.values()) {
        if(vValue != null) vValue.onPersist(pStep, pRecord, pRemovedValue);
      }
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if(isUnmarshalled()) {
      for(V vValue : fMap.values()) {
        if(vValue != null) vValue.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      // The values are copied to an array first, so a visitor that changes the map does not break
      // this loop. A stopVisiting result from any value ends the visit at once.
      for(Object vValue : fMap.values().toArray()) {
        if(vValue != null && ((IValue<?>) vValue).accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    int vCount = pReader.getAsIntDynLength();
    // Twice the count keeps the count under the map's default load threshold, so filling it does
    // not rehash. For example, 10 entries give capacity 20, and 0 entries give at least 4.
    fMap = new LinkedHashMap<>(Math.max(4, vCount * 2));
    for(int i = 0; i < vCount; i++) {
      String vKey = pReader.getAsString();
      fMap.put(vKey, (V) pReader.getAsValueOrNull());
    }
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    // Count, then key and value pairs in insertion order: the same layout readFromStream reads.
    pWriter.addAsIntDynLength(fMap.size());
    for(Map.Entry<String, V> vEntry : fMap.entrySet()) {
      pWriter.addAsString(vEntry.getKey());
      pWriter.addAsValueOrNull(vEntry.getValue());
    }
    pWriter.endValue(getStruct());
  }

  // Map

  @Override
  public int size() {
    return fView.size();
  }

  @Override
  public boolean isEmpty() {
    return fView.isEmpty();
  }

  @Override
  public boolean containsKey(Object pKey) {
    return fView.containsKey(pKey);
  }

  @Override
  public boolean containsValue(Object pValue) {
    return fView.containsValue(pValue);
  }

  @Override
  public V get(Object pKey) {
    return fView.get(pKey);
  }

  @Override
  public V put(String pKey, V pValue) {
    return fView.put(pKey, pValue);
  }

  @Override
  public V remove(Object pKey) {
    return fView.remove(pKey);
  }

  @Override
  public void putAll(Map<? extends String, ? extends V> pM) {
    fView.putAll(pM);
  }

  @Override
  public void clear() {
    fView.clear();
  }

  @Override
  public Set<String> keySet() {
    return fView.keySet();
  }

  @Override
  public Collection<V> values() {
    return fView.values();
  }

  @Override
  public Set<Map.Entry<String, V>> entrySet() {
    return fView.entrySet();
  }

  @Override
  public boolean equals(Object pO) {
    // Any Map with the same entries is equal, as the Map contract requires; hashCode follows the
    // same contract.
    return pO == this || (pO instanceof Map && fView.equals(pO));
  }

  @Override
  public int hashCode() {
    return fView.hashCode();
  }

  @Override
  public String toString() {
    return getStruct() + ":" + fView.toString();
  }
}
