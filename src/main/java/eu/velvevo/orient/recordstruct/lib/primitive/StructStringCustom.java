/*
 * Struct for string values that carry their own struct, so several named string kinds share one
 * body layout. Every value it builds holds a reference to this struct, and subclasses can react to
 * persist steps through the onPersist hook.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of strings with their own meaning ({@link ValueStringCustom}); same body as
 * {@link StructString}.
 */
public class StructStringCustom extends StructAbstract<ValueStringCustom> {

  /**
   * One constructor takes an extended id and the other a core struct id; both pass the name
   * through.
   */
  public StructStringCustom(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, -6, pName);
  }

  public StructStringCustom(int pCoreStructId, String pName) {
    super(pCoreStructId, -6, pName);
  }

  /**
   * Called when a value of this struct is persisted or removed; nothing by default.
   */
  public void onPersist(ValueStringCustom pValue, IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
  }

  @Override
  public ValueStringCustom readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The string is pLen bytes long, and the new value is tied to this struct.
    return new ValueStringCustom(this, pReader.readString(pLen));
  }

  @Override
  public ValueStringCustom toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo == null) return new ValueStringCustom(this, "");
    // The text of a ValueString is wrapped again with this struct, not reused. Any other
    // CharSequence, such as a StringBuilder, goes through toString, and null gives an empty
    // string.
    if(pPojo instanceof ValueString) return new ValueStringCustom(this, ((ValueString) pPojo).getPojo());
    if(pPojo instanceof CharSequence) return new ValueStringCustom(this, pPojo.toString());
    throw new ConversionException(this, pPojo);
  }
}
