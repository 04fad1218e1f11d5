/*
 * Reads values one after another from a byte array, using the single cursor fPosition, which every
 * getAs, read and skip method moves past the bytes it uses. Values must therefore be read in the
 * same order and types in which they were written. Fixed-size numbers are big-endian. Lengths and
 * the DynLength values use seven bits per byte, low group first, where a set high bit means
 * another byte follows. Strings, char sequences and byte arrays are stored as such a length
 * followed by that many bytes, and text is UTF-8 decoded through Utf8Coder.
 */
package eu.velvevo.commons.util.coder;

import eu.velvevo.commons.util.lang.CharSeq;

/**
 * Classe facilitant le décodage d'un tableau d'octets
 */
public class BytesReader
{
   protected byte[]   fBuffer;
   /**
    * Index of the next byte to read, shared by every reader and skip method.
    */
   protected int      fPosition = 0;

   public BytesReader(byte[] pBuffer)
   {
      setSource(pBuffer);
   }

   public BytesReader(byte[] pBuffer, int pPosition)
   {
      setSource(pBuffer, pPosition);
   }

   public byte[] getAsByteArray()
   {
      // The prefix is in the DynLength form, so a 300-byte array is preceded by the two bytes 0xAC
      // 0x02.
      final int vSize = getAsIntDynLength();
      final byte[] vResult = new byte[vSize];
      System.arraycopy(fBuffer, fPosition, vResult, 0, vSize);
      fPosition += vSize;
      return vResult;
   }

   public String getAsString()
   {
      final int vSize = getAsIntDynLength();
      // The prefix counts bytes, not characters, so it is passed straight to readString as a byte
      // count.
      return vSize == 0 ? "" : readString(vSize);
   }

   public CharSequence getAsCharSeq()
   {
      final int vSize = getAsIntDynLength();
      return vSize == 0 ? "" : readCharSeq(vSize);
   }

   public boolean getAsBoolean()
   {
      // Any byte other than 1 reads as false.
      return fBuffer[fPosition++] == 1;
   }

   public char getAsChar()
   {
      // High byte first; the cast keeps only the low 16 bits of the sum.
      return (char) ((fBuffer[fPosition++] << 8) + (fBuffer[fPosition++] & 0xFF));
   }

   public byte getAsByte()
   {
      return fBuffer[fPosition++];
   }

   public short getAsShort()
   {
      return (short) ((fBuffer[fPosition++] << 8) | (fBuffer[fPosition++] & 0xFF));
   }

   public int getAsInteger()
   {
      return (fBuffer[fPosition++] << 24) | ((0xFF & fBuffer[fPosition++]) << 16) | ((0xFF & fBuffer[fPosition++]) << 8) | (0xFF & fBuffer[fPosition++]);
   }

   public long getAsLong()
   {
      return ((long) (0xFF & fBuffer[fPosition++]) << 56) | ((long) (0xFF & fBuffer[fPosition++]) << 48) | ((long) (0xFF & fBuffer[fPosition++]) << 40)
            | ((long) (0xFF & fBuffer[fPosition++]) << 32) | ((long) (0xFF & fBuffer[fPosition++]) << 24) | ((0xFF & fBuffer[fPosition++]) << 16)
            | ((0xFF & fBuffer[fPosition++]) << 8) | (0xFF & fBuffer[fPosition++]);
   }

   public int getAsIntDynLength()
   {
      byte vCurrent;
      int vResult, vShift;

      // Example: for bytes 0xAC 0x02, the first has its high bit set and gives 0x2C = 44, then
      // 0x02 ends the loop and adds 2 << 7 = 256, so the result is 300. A single byte below 0x80
      // is returned directly.
      vCurrent = fBuffer[fPosition++];
      if ((vCurrent & 0x80) == 0)
      {
         return vCurrent;
      }

      vResult = vCurrent & 0x7F;
      vCurrent = fBuffer[fPosition++];
      vShift = 7;
      while ((vCurrent & 0x80) == 0x80)
      {
         vResult |= (vCurrent & 0x7F) << vShift;
         vCurrent = fBuffer[fPosition++];
         vShift += 7;
      }
      vResult |= (vCurrent & 0x7F) << vShift;
      return vResult;
   }

   public long getAsLongDynLength()
   {
      byte vCurrent;
      long vResult;
      int vShift;

      vCurrent = fBuffer[fPosition++];
      if ((vCurrent & 0x80L) == 0L)
      {
         return vCurrent;
      }

      vResult = vCurrent & 0x7FL;
      vCurrent = fBuffer[fPosition++];
      vShift = 7;
      while ((vCurrent & 0x80L) == 0x80L)
      {
         vResult |= (vCurrent & 0x7FL) << vShift;
         vCurrent = fBuffer[fPosition++];
         vShift += 7;
      }
      vResult |= (vCurrent & 0x7FL) << vShift;
      return vResult;
   }

   public CharSequence readCharSeq(int pLen)
   {
      if (pLen == 0)
         return "";
      // One UTF-8 byte never decodes to more than one char, so pLen chars are enough. vFinalLen is
      // the number of chars decoded, for example 1 for a single three-byte sequence, while the
      // position still advances by pLen bytes.
      final char[] vC = new char[pLen];
      final int vFinalLen = Utf8Coder.decode(fBuffer, fPosition, pLen, vC, 0, pLen);
      fPosition += pLen;
      return new CharSeq(vC, 0, vFinalLen);
   }

   public String readString(int pLen)
   {
      if (pLen == 0)
         return "";
      final char[] vC = new char[pLen];
      final int vFinalLen = Utf8Coder.decode(fBuffer, fPosition, pLen, vC, 0, pLen);
      fPosition += pLen;
      return new String(vC, 0, vFinalLen);
   }

   public byte[] readByteArray(int pSize)
   {
      final byte[] vResult = new byte[pSize];
      System.arraycopy(fBuffer, fPosition, vResult, 0, pSize);
      fPosition += pSize;
      return vResult;
   }

   /**
    * Returns the next byte without moving the position.
    */
   public byte peek()
   {
      return fBuffer[fPosition];
   }

   /***********************
    * 
    * Partie SKIP
    * 
    ***********************/

   public void skipString()
   {
      // Also skips byte arrays, which share the length-prefix layout.
      final int vSize = getAsIntDynLength();
      fPosition += vSize;
   }

   public void skipBoolean()
   {
      fPosition += 1;
   }

   public void skipByte()
   {
      fPosition += 1;
   }

   public void skipShort()
   {
      fPosition += 2;
   }

   public void skipInteger()
   {
      fPosition += 4;
   }

   public void skipLong()
   {
      fPosition += 8;
   }

   public void skipIntDynLength()
   {
      // Consumes each byte whose high bit is set plus the one that ends the value, the same bytes
      // getAsIntDynLength reads.
      while ((fBuffer[fPosition++] & 0x80) == 0x80)
      {}
   }

   public void skipLongDynLength()
   {
      skipIntDynLength();
   }

   public void close()
   {
      // Until setSource is called again, any read throws NullPointerException.
      fBuffer = null;
   }

   public byte[] getUnderlyingBuffer()
   {
      return fBuffer;
   }

   public void setSource(byte[] pBuffer)
   {
      fBuffer = pBuffer;
      // Replacing the buffer restarts reading at its first byte.
      fPosition = 0;
   }

   public void setSource(byte[] pBuffer, int pPosition)
   {
      fBuffer = pBuffer;
      fPosition = pPosition;
   }

   public int getPosition()
   {
      return fPosition;
   }

   public void setPosition(int pPosition)
   {
      fPosition = pPosition;
   }
}
