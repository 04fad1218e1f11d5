/*
 * Holds a version's extension as a dictionary of values, with the account that made the version
 * under the key "by". The value is bound to its struct, WspOdbTypes.VERSION. The struct builds
 * instances in two ways: readValue builds one from stored data at the reader's current position,
 * and toValue builds one from a Java object.
 */
package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

/** The version extension of a node: the account of the user who made the version (by). */
public class ValueVersion extends ValueDictionary<IValue<?>> {

  public ValueVersion(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueVersion(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  /**
   * Returns null when there is no "by" entry. The cast assumes that the stored pojo is a String.
   */
  public String getVersBy() {
    IValue<?> vValue = get("by");
    return vValue != null ? (String) vValue.getPojo() : null;
  }

  public void setVersBy(String pBy) {
    putPojo("by", pBy);
  }

  @Override
  public StructVersion getStruct() {
    return WspOdbTypes.VERSION;
  }

  /** Struct of {@link ValueVersion}. */
  public static class StructVersion extends StructAbstract<ValueVersion> {

    public StructVersion(ExtendedStructId pId) {
      super(pId, -6, "version");
    }

    @Override
    public ValueVersion readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      // The protected constructor gets the reader's current position, so the dictionary covers the
      // pLen that starts there.
      return new ValueVersion(pReader, pReader.getPosition(), pLen, pOwner);
    }

    @Override
    public ValueVersion toValue(Object pPojo, IValueOwnerAware pOwner) {
      ValueVersion vValue = new ValueVersion(pOwner);
      // Only another ValueVersion is copied, as a duplicate. Any other pPojo, null included, gives
      // an empty version.
      if (pPojo instanceof ValueVersion) vValue.copyFrom((ValueVersion) pPojo, IValue.CopyObjective.forDuplicate);
      return vValue;
    }
  }
}
