/*
 * Turns stream bytes and Java objects into ValueDictionary instances. Reading only hands the
 * reader and its position to the dictionary; converting accepts null, another dictionary, or any
 * Map.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Map;

/**
 * Struct of {@link ValueDictionary}.
 */
public class StructDictionary extends StructAbstract<ValueDictionary<?>> {

  public StructDictionary(int pCoreStructId) {
    super(pCoreStructId, -6, "dictionary");
  }

  @Override
  public ValueDictionary<?> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // Nothing is decoded here: the reader, its current position and the length go to the
    // ValueDictionary constructor.
    return new ValueDictionary<IValue<?>>(pReader, pReader.getPosition(), pLen, pOwner);
  }

  /**
   * null gives an empty dictionary, a dictionary is copied, a map gives a dictionary of its entries
   * converted into values.
   */
  @Override
  public ValueDictionary<?> toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo == null) return new ValueDictionary<IValue<?>>(pOwner);
    // A given dictionary is not reused. A copy owned by pOwner is returned, so both dictionaries
    // can change apart.
    if(pPojo instanceof ValueDictionary) return (ValueDictionary<?>) (IValue) ((ValueDictionary<?>) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    if(pPojo instanceof Map) {
      ValueDictionary<IValue<?>> vDic = new ValueDictionary<>(pOwner);
      for(Map.Entry<?, ?> vEntry : ((Map<?, ?>) pPojo).entrySet()) {
        // Keys become strings through String.valueOf, so key 1 gives "1" and a null key gives
        // "null". If Integer 1 and String "1" are both keys, the later one in the map's iteration
        // replaces the earlier.
        vDic.putPojo(String.valueOf(vEntry.getKey()), vEntry.getValue());
      }
      return vDic;
    }
    throw new ConversionException(this, pPojo);
  }
}
