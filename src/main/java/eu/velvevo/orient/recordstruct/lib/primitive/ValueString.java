/*
 * Immutable value holding one string, written with addAsChars. equals also requires the same
 * struct, so a subclass reporting another struct never equals a plain string value with the same
 * text.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

/**
 * String value; the body is the UTF-8 bytes of the string.
 */
public class ValueString extends ValueImmutableAbstract<String> {

  protected final String fValue;

  public ValueString(String pValue) {
    // null is stored as the empty string, so fValue is never null.
    fValue = pValue != null ? pValue : "";
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.STRING;
  }

  @Override
  public String getPojo() {
    return fValue;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // getStruct is called rather than using a constant, so a subclass that overrides it is written
    // under its own struct.
    IStruct<?> vStruct = getStruct();
    pWriter.startValue(vStruct, fValue.length());
    pWriter.addAsChars(fValue);
    pWriter.endValue(vStruct);
  }

  @Override
  public boolean equals(Object pObj) {
    return pObj instanceof ValueString && ((ValueString) pObj).getStruct() == getStruct() && ((ValueString) pObj).fValue.equals(fValue);
  }

  @Override
  public int hashCode() {
    // Only the text is hashed; values equal under equals share their text, so they still hash
    // alike although equals also checks the struct.
    return fValue.hashCode();
  }
}
