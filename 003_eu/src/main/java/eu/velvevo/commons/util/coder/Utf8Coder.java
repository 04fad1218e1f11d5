package eu.velvevo.commons.util.coder;

import eu.velvevo.commons.pools.PoolBuffers;

/**
 * Lightweight and fast helpers methods to encode and decode UTF8 manually into byte[].
 */
public class Utf8Coder {

  /**
   * Simple and fast UTF8 decoder into a char[] limited to 16bits characters set
   * @param pInput Input bytes[] with UTF8 characters.
   * @param pInOffset Offset where UTF8 charaters are written.
   * @param pInLenght Number of bytes of UTF8 caracters.
   * @param pOutput char[] where decoded characters are written. 
   * @param pOutOffset Where to write characters.
   * @param pOutLength Size max of result
   * @return The number of written character, or -1 in case of overflow of max chars size.
   */
  public static int decode(byte[] pInput, int pInOffset, int pInLenght, char[] pOutput, int pOutOffset, int pOutLength) {
    // Lead bytes 0x00-0xBF (b >>> 5 from 0 to 5) are all copied as single chars, so stray
    // continuation bytes 0x80-0xBF pass through unchanged instead of being rejected.
    int i = pInOffset;
    int j = pOutOffset;
    int vEnd = pInLenght + pInOffset;
    while (i < vEnd) {
      // The check runs before the char is written, so pOutput needs only pOutLength free slots
      // after pOutOffset, and a truncated trailing sequence can read past vEnd.
      if (j - pOutOffset >= pOutLength) {
        return -1; // Overflow
      }
      int b = pInput[i++] & 0xff;
      switch (b >>> 5) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          pOutput[j++] = (char)(b & 0x7F);
          break;
        // Two-byte form: 5 payload bits from the lead byte and 6 from the next, for example 0xC3
        // 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
        case 6:
          if (i >= vEnd) return -1; // Truncated sequence
          int y = b & 0x1F;
          int x = pInput[i++] & 0x3F;
          pOutput[j++] = (char)((y << 6) | x);
          break;
        // Three-byte form: 4 + 6 + 6 = 16 bits, which is the whole range a char can hold; a
        // four-byte lead is only checked when assertions are enabled.
        case 7:
          assert (b & 0x10) == 0 : "UTF8Decoder does not handle 32-bit characters";
          if (i + 2 > vEnd) return -1; // Truncated sequence
          int z = b & 0x0F;
          y = pInput[i++] & 0x3F;
          x = pInput[i++] & 0x3F;
          pOutput[j++] = (char)((z << 12) | (y << 6) | x);
          break;
      }
    }
    return j - pOutOffset;
  }

  /**
   * Encode the char sequence pInput into the byte[] pOut from its start[pOutOfset] to its end[pOutOfset+pOutLength], returning the position
   * after the last byte stored into pOut. If there is not enough memory in pOut to store the encoding, this methods will stop before the end of
   * the result and return -1.
   * @param pInput Source to encode in utf-8 bytes in pOut.
   * @param pOut Stores the encoded String as utf-8 bytes.
   * @param pOutOfset Where to write bytes.
   * @param pOutLength Max length of result to write.
   * @return The position after the data encoded into pOut or -1 if there not enough memory into pOut to fully encode pInput.
   */
  public static int encode(CharSequence pInput, byte[] pOut, int pOutOfset, int pOutLength) {
    int n = pInput.length();
    int j = pOutOfset;
    int i = 0;
    int vLimit = pOutOfset + pOutLength;
    // Phase 1 : write 1 byte characters.
    for (; i < n && i + j < vLimit; i++) {
      char c;
      if ((c = pInput.charAt(i)) < 0x80) {
        pOut[j + i] = (byte)c;
      }
      else {
        break;
      }
    }
    // Whole input was ASCII and fitted. If the loop stopped on the limit with i < n, phase 2
    // retries that char and returns -1 when it cannot fit.
    if (i == n) {
      return j + n;
    }
    // Phase 2 : write the remaining characters
    j += i;
    for (; i < n; i++) {
      char c = pInput.charAt(i);
      if (c < 0x80 && j < vLimit) {
        pOut[j++] = (byte)c;
      }
      else if (c < 0x800 && j <= vLimit - 2) { // 11 bits, two UTF-8 bytes
        pOut[j++] = (byte)(0xC0 | (c >>> 6));
        pOut[j++] = (byte)(0x80 | (0x3F & c));
      }
      else {
        // Non-surrogate chars take three bytes; a surrogate drops into the four-byte branch even
        // when three bytes would fit.
        if ((c < Character.MIN_SURROGATE || Character.MAX_SURROGATE < c) && j <= vLimit - 3) {
          pOut[j++] = (byte)(0xE0 | (c >>> 12));
          pOut[j++] = (byte)(0x80 | (0x3F & (c >>> 6)));
          pOut[j++] = (byte)(0x80 | (0x3F & c));
        }
        else {
          if (j <= vLimit - 4) {
            // A high surrogate must be followed by its low surrogate; a lone or reversed surrogate
            // is rejected instead of being encoded.
            if (i + 1 == n || !Character.isSurrogatePair(c, pInput.charAt(i + 1)))
              throw new IllegalArgumentException("Unpaired surrogate at index " + i + " of " + n);
            int cp = Character.toCodePoint(c, (pInput.charAt(++i)));
            pOut[j++] = (byte)(0xF0 | (cp >>> 18));
            pOut[j++] = (byte)(0x80 | (0x3F & (cp >>> 12)));
            pOut[j++] = (byte)(0x80 | (0x3F & (cp >>> 6)));
            pOut[j++] = (byte)(0x80 | (0x3F & cp));
          }
          else {
            // Not Enough memory.
            if (Character.MIN_SURROGATE <= c && c <= Character.MAX_SURROGATE) {
              if (i + 1 == n || !Character.isSurrogatePair(c, pInput.charAt(i + 1)))
                throw new IllegalArgumentException("Unpaired surrogate at index " + i + " of " + n);
            }
            return -1;
          }
        }
      }
    }
    // This is an absolute index into pOut, not a count; it equals the length only when pOutOfset
    // is 0.
    return j;
  }

  /**
   * Encode the char sequence pIn and returns the byte[] UTF-8 encoded corresponding.
   * @param pIn Source as string to encode in a new byte array. If pIn is empty return 0 length array.
   * @return The byte[] encoded sequence.
   */
  public static byte[] encode(CharSequence pIn) {
    int vCharLen = pIn.length();
    if (vCharLen == 0) {
      return new byte[0];
    }

    // Each utf-16 char is written as 1, 2 or 3 bytes (a surrogate pair takes 4 bytes for 2 chars).
    // So we begin with a 64k buffer for charLen < 61536 (64k - 4000) to use the buffer pool,
    // then if charLen >= 61536 or if the pooled buffer is too small, we allocate a new bytes length of charLen + half of charLen.
    if (vCharLen < 61536) {
      byte[] vBuff = PoolBuffers.popBytes64k();
      try {
        int vLen = encode(pIn, vBuff, 0, vBuff.length);
        if (vLen >= 0) {
          byte[] vRes = new byte[vLen];
          System.arraycopy(vBuff, 0, vRes, 0, vLen);
          return vRes;
        }
      }
      finally {
        // The pooled buffer is returned on every path, including a failed fit and an exception.
        PoolBuffers.freeBytes(vBuff);
      }
    }
    // Start at 1.5 bytes per char, for example 100000 chars gives 150000 bytes, then add vCharLen
    // on each retry; the 3-bytes-per-char worst case is reached after at most two retries.
    int vBytesLen = vCharLen + vCharLen / 2;
    for (;;) {
      byte[] vBuff = new byte[vBytesLen];
      int vLen = encode(pIn, vBuff, 0, vBuff.length);
      if (vLen >= 0) {
        byte[] vRes = new byte[vLen];
        System.arraycopy(vBuff, 0, vRes, 0, vLen);
        return vRes;
      }
      // Buffer too small : increment its length by the size of chars and retry.
      vBytesLen += vCharLen;
    }
  }
}
