package eu.velvevo.orient.recordstruct.impl;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Writes values in the layout read by {@link StructReader}: core struct id, extended id bytes,
 * length prefix (chosen by the struct's predefined length), body. Numbers are big-endian, dynamic
 * lengths are groups of 7 bits (least significant first), strings and byte arrays are prefixed by
 * their byte count as a dynamic length.
 */
public interface IStructWriter {

  /**
   * Starts a value: writes its ids and reserves its length prefix.
   * 
   * @param pEstimatedLen expected body length, used to reserve a dynamic length prefix (127 or less
   *          takes 1 byte, 16383 or less 2 bytes...); a longer body is moved at the end.
   */
  void startValue(IStruct<?> pStruct, int pEstimatedLen);

  /**
   * Ends the value started by the matching {@link #startValue}: its length is written.
   */
  void endValue(IStruct<?> pStruct);

  void addAsByte(byte pValue);

  void addAsBoolean(boolean pValue);

  void addAsShort(short pValue);

  /**
   * Big-endian: 0x01020304 is written as the bytes 01 02 03 04.
   */
  void addAsInteger(int pValue);

  void addAsLong(long pValue);

  /**
   * Groups of 7 bits, least significant first: 300 takes two groups, 44 then 2.
   */
  void addAsIntDynLength(int pValue);

  void addAsLongDynLength(long pValue);

  /**
   * UTF-8 bytes prefixed by their count; null is written as an empty string.
   */
  void addAsString(CharSequence pValue);

  /**
   * UTF-8 bytes of the chars, without count (the length of the value gives it).
   */
  void addAsChars(CharSequence pValue);

  /**
   * Bytes prefixed by their count; null is written as an empty array.
   */
  void addAsByteArray(byte[] pValue);

  /**
   * Writes a whole value (its {@link IValue#writeValue}).
   */
  void addAsValue(IValue<?> pValue);

  /**
   * Same as {@link #addAsValue}, null being written as the null value.
   */
  void addAsValueOrNull(IValue<?> pValue);

  /**
   * Raw bytes with no count; the reader must know the length.
   */
  void writeBytes(byte[] pBytes, int pOffset, int pLen);

  /**
   * @return true for a writer producing a dump meant to be read by people, for which values may add
   *         labels ({@link #info(String)}) and details.
   */
  boolean isForHumanRead();

  /**
   * Labels the next data for a human-read dump; ignored otherwise.
   */
  void info(String pInfo);
}
