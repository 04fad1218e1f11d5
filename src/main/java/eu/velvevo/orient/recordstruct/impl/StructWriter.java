/*
 * Serializes values into a growable byte array: fixed-width numbers are big-endian, dynamic
 * lengths use 7-bit groups with the low group first and 0x80 as the continuation bit, and nested
 * values are framed by startValue and endValue. startValue writes the struct id bytes, reserves a
 * length prefix whose width depends on the struct's predefined length, and pushes the body start
 * onto a stack indexed by depth. endValue pops that frame and fills the prefix, moving the body
 * when a dynamic prefix turns out too short. Calls must be balanced, and toBytes refuses while any
 * value is still open. A flag records that a RID not yet persistent was written, so the caller
 * knows the bytes must be written again.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;

import java.util.Arrays;

/**
 * Binary {@link IStructWriter} into a growing byte array.
 */
public class StructWriter implements IStructWriter {

  /**
   * Replaced by a larger copy in ensure; only the first fPosition bytes hold written data.
   */
  protected byte[] fBuffer;
  /**
   * Index of the next byte to write, and so also the number of bytes written so far.
   */
  protected int fPosition;

  /** Open values: body start, reserved prefix width and predefined length, by depth. */
  protected int[] fStackBodyStart = new int[16];
  /**
   * The three stacks are parallel: slot d describes the value opened at depth d.
   */
  protected int[] fStackPrefix = new int[16];
  protected int[] fStackPredefLen = new int[16];
  /**
   * Number of open values, which is also the next free slot in the stacks.
   */
  protected int fDepth;

  /** Set when a RID not yet persistent (new or temporary) has been written. */
  protected boolean fNotPersistentRidWritten;

  public StructWriter() {
    this(256);
  }

  public StructWriter(int pInitialCapacity) {
    // A capacity of 0 or below still gives 16 bytes, so the doubling in ensure always has
    // something to grow.
    fBuffer = new byte[Math.max(16, pInitialCapacity)];
  }

  /**
   * @return a copy of the bytes written.
   */
  public byte[] toBytes() {
    // Open values still have unfilled length prefixes, so their bytes would be incomplete.
    if(fDepth != 0) throw new ScException("Values not ended: " + fDepth);
    // Trimmed to fPosition, which drops the spare capacity of the buffer.
    return Arrays.copyOf(fBuffer, fPosition);
  }

  public int getLength() {
    return fPosition;
  }

  /**
   * @return true if a RID not yet persistent has been written: the bytes must be written again
   *         once the records are created.
   */
  public boolean isNotPersistentRidWritten() {
    return fNotPersistentRidWritten;
  }

  /**
   * Writes a RID as a short cluster id and a long position.
   */
  public void addAsRid(ORID pRid) {
    // A null RID takes the same 10 bytes as a real one, with cluster -1 and position -1.
    if(pRid == null) {
      addAsShort((short) -1);
      addAsLong(-1);
      return;
    }
    if(!pRid.isPersistent()) fNotPersistentRidWritten = true;
    // The cast keeps only the low 16 bits of the cluster id.
    addAsShort((short) pRid.getClusterId());
    addAsLong(pRid.getClusterPosition().longValue());
  }

  /**
   * Notes that RIDs not yet persistent were written by another means (see {@link #addAsRid}).
   */
  public void setNotPersistentRidWritten() {
    fNotPersistentRidWritten = true;
  }

  protected void ensure(int pMore) {
    if(fPosition + pMore > fBuffer.length) {
      // Grows to the larger of double the size and the exact need: with 256 bytes, position 250
      // and 300 more, the new size is max(512, 550) = 550.
      fBuffer = Arrays.copyOf(fBuffer, Math.max(fBuffer.length * 2, fPosition + pMore));
    }
  }

  @Override
  public void startValue(IStruct<?> pStruct, int pEstimatedLen) {
    ExtendedStructId vExt = pStruct.getExtendedStructId();
    // The id bytes and the prefix below are written without further ensure calls, so they must fit
    // in these 16 bytes.
    ensure(16);
    // Only the low 8 bits of the core id are written.
    fBuffer[fPosition++] = (byte) pStruct.getCoreStructId();
    if(vExt != null) {
      for(int i = 0; i < vExt.getExtendedIdLength(); i++) {
        fBuffer[fPosition++] = vExt.getPart(i);
      }
    }
    // Codes: -6 is a dynamic prefix sized from the estimate, -4, -2 and -1 are big-endian prefixes
    // of 4, 2 and 1 bytes, and 0 or more is a fixed body length with no prefix.
    int vPredef = pStruct.getPredefinedLength();
    int vPrefix;
    switch(vPredef) {
      case -6:
        // The estimate only picks the prefix width: 16383 gives 2 bytes, 16384 gives 3, and a
        // negative estimate counts as 0, giving 1 byte.
        vPrefix = dynLengthSize(Math.max(0, pEstimatedLen));
        break;
      case -4:
        vPrefix = 4;
        break;
      case -2:
        vPrefix = 2;
        break;
      case -1:
        vPrefix = 1;
        break;
      default:
        if(vPredef < 0) throw new ScException("Unknown predefined length " + vPredef + " for struct " + pStruct);
        vPrefix = 0;
    }
    // The prefix bytes are skipped here and filled by endValue once the body length is known.
    fPosition += vPrefix;
    // The stacks double when full, so depth 16 grows them to 32 slots.
    if(fDepth == fStackBodyStart.length) {
      fStackBodyStart = Arrays.copyOf(fStackBodyStart, fDepth * 2);
      fStackPrefix = Arrays.copyOf(fStackPrefix, fDepth * 2);
      fStackPredefLen = Arrays.copyOf(fStackPredefLen, fDepth * 2);
    }
    fStackBodyStart[fDepth] = fPosition;
    fStackPrefix[fDepth] = vPrefix;
    fStackPredefLen[fDepth] = vPredef;
    fDepth++;
  }

  @Override
  public void endValue(IStruct<?> pStruct) {
    // pStruct is used only in messages; the frame popped is always the last one started.
    if(fDepth == 0) throw new ScException("No value started for struct " + pStruct);
    fDepth--;
    int vBodyStart = fStackBodyStart[fDepth];
    int vPrefix = fStackPrefix[fDepth];
    int vPredef = fStackPredefLen[fDepth];
    // The length counts only the body, not the id bytes or the prefix.
    int vLen = fPosition - vBodyStart;
    int vPrefixPos = vBodyStart - vPrefix;
    switch(vPredef) {
      case -6: {
        int vNeeded = dynLengthSize(vLen);
        // Example: a 1-byte prefix reserved from a small estimate and a 200-byte body need 2
        // bytes, so the body shifts right by one and fPosition grows by one.
        if(vNeeded > vPrefix) {
          // The body is moved to make room for a longer prefix.
          ensure(vNeeded - vPrefix);
          System.arraycopy(fBuffer, vBodyStart, fBuffer, vBodyStart + vNeeded - vPrefix, vLen);
          fPosition += vNeeded - vPrefix;
          vPrefix = vNeeded;
        }
        // When the body is shorter than estimated, the wider prefix is kept and padded rather than
        // moving the body left.
        writeDynLengthPadded(vPrefixPos, vLen, vPrefix);
        break;
      }
      case -4:
        fBuffer[vPrefixPos] = (byte) (vLen >>> 24);
        fBuffer[vPrefixPos + 1] = (byte) (vLen >>> 16);
        fBuffer[vPrefixPos + 2] = (byte) (vLen >>> 8);
        fBuffer[vPrefixPos + 3] = (byte) vLen;
        break;
      case -2:
        // Signed limits: at most 32767 bytes with a 2-byte prefix and 127 with a 1-byte prefix.
        if(vLen > Short.MAX_VALUE) throw new ScException("Value too long (" + vLen + " bytes) for struct " + pStruct);
        fBuffer[vPrefixPos] = (byte) (vLen >>> 8);
        fBuffer[vPrefixPos + 1] = (byte) vLen;
        break;
      case -1:
        if(vLen > Byte.MAX_VALUE) throw new ScException("Value too long (" + vLen + " bytes) for struct " + pStruct);
        fBuffer[vPrefixPos] = (byte) vLen;
        break;
      default:
        // A fixed-length struct writes no prefix; the body must have exactly vPredef bytes.
        if(vLen != vPredef) throw new ScException("Value of " + vLen + " bytes for struct " + pStruct + " of fixed length " + vPredef);
    }
  }

  /**
   * Counts 7-bit groups, at least one: 0 and 127 give 1, 128 gives 2, 16383 gives 2 and 16384
   * gives 3; the unsigned shift makes any negative int take 5.
   */
  protected static int dynLengthSize(int pValue) {
    int vSize = 1;
    while((pValue >>>= 7) != 0) vSize++;
    return vSize;
  }

  /**
   * Writes a dynamic length on exactly pSize bytes: the continuation bit is set on all bytes but the
   * last, so extra bytes just hold zero groups.
   */
  protected void writeDynLengthPadded(int pPos, int pValue, int pSize) {
    // Example: value 5 on 2 bytes gives 0x85 then 0x00. pSize must be at least
    // dynLengthSize(pValue), which endValue ensures; otherwise the high groups are dropped.
    for(int i = 0; i < pSize - 1; i++) {
      fBuffer[pPos++] = (byte) ((pValue & 0x7F) | 0x80);
      pValue >>>= 7;
    }
    fBuffer[pPos] = (byte) (pValue & 0x7F);
  }

  @Override
  public void addAsByte(byte pValue) {
    ensure(1);
    fBuffer[fPosition++] = pValue;
  }

  @Override
  public void addAsBoolean(boolean pValue) {
    ensure(1);
    fBuffer[fPosition++] = pValue ? (byte) 1 : (byte) 0;
  }

  @Override
  public void addAsShort(short pValue) {
    ensure(2);
    // Big-endian: the high byte comes first.
    fBuffer[fPosition++] = (byte) (pValue >>> 8);
    fBuffer[fPosition++] = (byte) pValue;
  }

  @Override
  public void addAsInteger(int pValue) {
    ensure(4);
    fBuffer[fPosition++] = (byte) (pValue >>> 24);
    fBuffer[fPosition++] = (byte) (pValue >>> 16);
    fBuffer[fPosition++] = (byte) (pValue >>> 8);
    fBuffer[fPosition++] = (byte) pValue;
  }

  @Override
  public void addAsLong(long pValue) {
    ensure(8);
    for(int vShift = 56; vShift >= 0; vShift -= 8) {
      fBuffer[fPosition++] = (byte) (pValue >>> vShift);
    }
  }

  @Override
  public void addAsIntDynLength(int pValue) {
    // An int takes at most 5 groups. Example: 300 is written as 0xAC then 0x02, and a negative
    // value always takes 5 bytes because of the unsigned shift.
    ensure(5);
    while((pValue & ~0x7F) != 0) {
      fBuffer[fPosition++] = (byte) ((pValue & 0x7F) | 0x80);
      pValue >>>= 7;
    }
    fBuffer[fPosition++] = (byte) pValue;
  }

  @Override
  public void addAsLongDynLength(long pValue) {
    // A long takes at most 10 groups.
    ensure(10);
    while((pValue & ~0x7FL) != 0) {
      fBuffer[fPosition++] = (byte) ((pValue & 0x7F) | 0x80);
      pValue >>>= 7;
    }
    fBuffer[fPosition++] = (byte) pValue;
  }

  /**
   * Encodes each char on 1 to 3 bytes, surrogates one by one, which is the form decoded by
   * {@link StructReader#getAsString()} and {@link StructReader#readString(int)}.
   */
  public static byte[] encodeUtf8(CharSequence pValue) {
    // A null sequence encodes as zero bytes, the same as an empty one.
    int vLen = pValue != null ? pValue.length() : 0;
    int vByteLen = 0;
    // The first pass computes the exact size, so the array is never resized.
    for(int i = 0; i < vLen; i++) {
      char vC = pValue.charAt(i);
      // Each surrogate char lies above 0x800, so it takes 3 bytes on its own. Example: 'é' (0xE9)
      // becomes 0xC3 0xA9.
      vByteLen += vC < 0x80 ? 1 : vC < 0x800 ? 2 : 3;
    }
    byte[] vBytes = new byte[vByteLen];
    int vPos = 0;
    for(int i = 0; i < vLen; i++) {
      char vC = pValue.charAt(i);
      if(vC < 0x80) {
        vBytes[vPos++] = (byte) vC;
      } else if(vC < 0x800) {
        vBytes[vPos++] = (byte) (0xC0 | (vC >>> 6));
        vBytes[vPos++] = (byte) (0x80 | (vC & 0x3F));
      } else {
        vBytes[vPos++] = (byte) (0xE0 | (vC >>> 12));
        vBytes[vPos++] = (byte) (0x80 | ((vC >>> 6) & 0x3F));
        vBytes[vPos++] = (byte) (0x80 | (vC & 0x3F));
      }
    }
    return vBytes;
  }

  @Override
  public void addAsString(CharSequence pValue) {
    // Written with a dynamic length prefix, so null and an empty sequence give the same single 0
    // byte.
    addAsByteArray(encodeUtf8(pValue));
  }

  @Override
  public void addAsChars(CharSequence pValue) {
    // Same bytes as addAsString, but with no length prefix.
    byte[] vBytes = encodeUtf8(pValue);
    writeBytes(vBytes, 0, vBytes.length);
  }

  @Override
  public void addAsByteArray(byte[] pValue) {
    // A null array is written as length 0 and reads back like an empty one.
    if(pValue == null) {
      addAsIntDynLength(0);
      return;
    }
    addAsIntDynLength(pValue.length);
    writeBytes(pValue, 0, pValue.length);
  }

  @Override
  public void addAsValue(IValue<?> pValue) {
    pValue.writeValue(this);
  }

  /**
   * A null value is written as ValueNull.NULL, so a value is always present at its place in the
   * stream.
   */
  @Override
  public void addAsValueOrNull(IValue<?> pValue) {
    (pValue != null ? pValue : ValueNull.NULL).writeValue(this);
  }

  @Override
  public void writeBytes(byte[] pBytes, int pOffset, int pLen) {
    ensure(pLen);
    System.arraycopy(pBytes, pOffset, fBuffer, fPosition, pLen);
    fPosition += pLen;
  }

  @Override
  public boolean isForHumanRead() {
    // Binary output, so callers need not produce readable forms for this writer.
    return false;
  }

  /**
   * Notes are ignored by this writer.
   */
  @Override
  public void info(String pInfo) {
  }
}
