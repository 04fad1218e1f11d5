package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;

/**
 * Codec of a kind of value. A value is written as the core struct id (one byte), the extended id
 * bytes for the core ids 251 to 255, a length prefix chosen by {@link #getPredefinedLength()}, then
 * the body.
 */
public interface IStruct<T extends IValue> {

  /**
   * One byte; the ids 251 to 255 are followed by extended id bytes.
   */
  int getCoreStructId();

  /**
   * @return the extended id, or null for a struct registered directly under its core id.
   */
  ExtendedStructId getExtendedStructId();

  String getStructName();

  /**
   * @return the fixed length of the body (no length prefix) when positive or zero; otherwise the
   *         width of the length prefix: -1 one byte, -2 a short, -4 an int, -6 a variable-length
   *         int.
   */
  int getPredefinedLength();

  /**
   * @return the length of a whole value (ids and body) for a fixed-length struct, else the
   *         negative predefined length.
   */
  int getFullSerializedLength();

  /**
   * @return "core" or "core:extended" (extended bytes joined by '-').
   */
  String getFullStructId();

  /**
   * pLen is the body length, taken from the length prefix or the fixed predefined length.
   */
  T readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner);

  /**
   * Builds a value of this struct from a Java object (null gives a new empty value).
   */
  T toValue(Object pPojo, IValueOwnerAware pOwner);
}
