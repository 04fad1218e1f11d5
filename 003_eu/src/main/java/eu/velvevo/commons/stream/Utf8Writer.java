package eu.velvevo.commons.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Ecrit des characters dans son encodage en UTF8 directement dans un OutputStream.
 */
public class Utf8Writer extends Writer {

  /**
   * The first (high) surrogate range is 0xD800–0xDBFF and the second (low) range is 0xDC00–0xDFFF.
   * A pair is only valid in that order.
   */
  protected static final int SURR1_FIRST = 0xD800;
  protected static final int SURR1_LAST = 0xDBFF;
  protected static final int SURR2_FIRST = 0xDC00;
  protected static final int SURR2_LAST = 0xDFFF;
  /**
   * close sets this to null, so any later flush or close does nothing.
   */
  protected OutputStream fOut;

  /**
   * One char of a surrogate pair received in a chunk, not finished
   */
  protected int fPendingSurrogate;

  /**
   * @param pOut l'OutputStream dans lequel seront écrit en Utf8 tous les characters passés par les methodes write
   */
  public Utf8Writer(OutputStream pOut) {
    fOut = pOut;
  }

  /**
   * Ecrit directement dans le stream tous les characters du tableau.
   * @param pBuf Array of characters
   * @param pOffset Offset from which to start writing characters
   * @param pLen Number of characters to write
   * @exception IOException Si une erreur de lecture de characters ou d'écriture dans le stream.
   */
  @Override
  public void write(char pBuf[], int pOffset, int pLen) throws IOException {

    // Zero or one char goes through write(int). That way a single char can still start or finish a
    // surrogate pair across calls.
    if (pLen < 2) {
      if (pLen == 1) {
        this.write(pBuf[pOffset]);
      }
      return;
    }
    // A high surrogate left pending by an earlier call must be completed by the first char here.
    // convertSurrogate throws if that char is not a low surrogate, and write(int) then emits the 4
    // bytes.
    if (fPendingSurrogate > 0) {
      char second = pBuf[pOffset++];
      --pLen;
      this.write(this.convertSurrogate(second));
    }

    int vEnd = pOffset + pLen;

    while (pOffset < vEnd) {
      int c = pBuf[pOffset++];
      if (c < 0x80) {
        fOut.write(c);
        continue;
      }
      // Need more than one byte to output
      if (c < 0x800) { // 2-byte?
        // Example: 'é' 0xE9 gives the bytes C3 A9.
        fOut.write((byte) ((c >> 6) | 0xC0)); // 110xxxxx
        fOut.write((byte) ((c & 0x3F) | 0x80)); // 10xxxxxx
        continue;
      }
      // Ok, 3 bytes then. But might be a surrogate too:
      if (c < SURR1_FIRST || c > SURR2_LAST) { // nope, regular 3-byter
        // Example: 0x20AC gives the bytes E2 82 AC.
        fOut.write((byte) ((c >> 12) | 0xE0)); // 1110xxxx
        fOut.write((byte) (((c >> 6) & 0x3F) | 0x80)); // 10xxxxxx
        fOut.write((byte) ((c & 0x3F) | 0x80)); // 10xxxxxx
        continue;
      }
      // Yup, a surrogate:
      if (c > SURR1_LAST) { // must be from first range
        // A low surrogate with no high surrogate before it is rejected.
        throwSurrogateException(c);
      }
      // The high surrogate is recorded before the end check. If it is the last char of the chunk,
      // it waits for the next write, and convertSurrogate clears it again.
      fPendingSurrogate = c;
      if (pOffset >= vEnd) {
        break;
      }
      c = this.convertSurrogate(pBuf[pOffset++]);
      if (c > 0x10FFFF) { // illegal, as per RFC 4627
        throwSurrogateException(c);
      }
      // Example: the pair D83D DE00 gives 0x1F600, which is written as F0 9F 98 80.
      fOut.write((byte) ((c >> 18) | 0xF0)); // 11110xxx
      fOut.write((byte) (((c >> 12) & 0x3F) | 0x80)); // 10xxxxxx
      fOut.write((byte) (((c >> 6) & 0x3F) | 0x80)); // 10xxxxxx
      fOut.write((byte) ((c & 0x3F) | 0x80)); // 10xxxxxx
    }

  }

  /**
   * Ecrit directement dans le stream le (ou les 2 si c'est un pair de surrogates) character correspondant à c
   * @param c Int specifying a character to be written
   * @exception IOException se produit si c n'est pas un character valide ou qu'une erreur est survenue lors de l'écriture dans le stream.
   */
  @Override
  public void write(int c) throws IOException {
    // When a high surrogate is pending, c must be its low half. The combined code point is then
    // encoded below as 4 bytes.
    if (fPendingSurrogate > 0) {
      c = this.convertSurrogate(c);
      // and then just write as is
    } else if (c >= SURR1_FIRST && c <= SURR2_LAST) {
      // First, let's see if it's a surrogate:
      if (c > SURR1_LAST) { // must be from first range; second can't be first
        throwSurrogateException(c);
      }
      // A lone high surrogate writes nothing until its low half arrives.
      fPendingSurrogate = c;
      return;
    }
    if (c < 0x80) {
      fOut.write((byte) c);
    } else {
      if (c < 0x800) { // 2-byter
        fOut.write((byte) ((c >> 6) | 0xC0)); // 110xxxxx
        fOut.write((byte) ((c & 0x3F) | 0x80)); // 10xxxxxx
      } else { // 3 or 4 bytes
        // (Surrogates already handled earlier)
        if (c <= 0xFFFF) { // 3 bytes
          fOut.write((byte) ((c >> 12) | 0xE0));
          fOut.write((byte) (((c >> 6) & 0x3F) | 0x80));
          fOut.write((byte) ((c & 0x3F) | 0x80));
        } else { // 4 bytes; double-surrogate
          // An int code point above 0x10FFFF passed directly is rejected rather than encoded.
          if (c > 0x10FFFF) { // illegal, as per RFC 4627
            throwSurrogateException(c);
          }
          fOut.write((byte) ((c >> 18) | 0xF0)); // 11110xxx
          fOut.write((byte) (((c >> 12) & 0x3F) | 0x80)); // 10xxxxxx
          fOut.write((byte) (((c >> 6) & 0x3F) | 0x80)); // 10xxxxxx
          fOut.write((byte) ((c & 0x3F) | 0x80)); // 10xxxxxx
        }
      }
    }
  }

  @Override
  public void write(String pStr, int pOffset, int pLen) throws IOException {
    this.xWrite(pStr, pOffset, pLen);
  }

  @Override
  public void write(String pStr) throws IOException {
    this.xWrite(pStr, 0, pStr.length());
  }

  @Override
  public void flush() throws IOException {
    if (fOut == null) {
      return;
    }
    fOut.flush();
  }

  @Override
  public void close() throws IOException {
    if (fOut == null) {
      return;
    }
    // The stream is closed and cleared before the pending check. An unmatched high surrogate
    // therefore still raises an IOException, but only after the stream is already closed.
    fOut.close();
    fOut = null;
    if (fPendingSurrogate > 0) {
      throwSurrogateException(fPendingSurrogate);
    }
  }

  @Override
  public Writer append(CharSequence pSeq) throws IOException {
    if (pSeq == null) {
      // A null sequence is written as the four chars "null", as Writer.append specifies.
      pSeq = "null";
    }
    this.xWrite(pSeq, 0, pSeq.length());
    return this;
  }

  @Override
  public Writer append(CharSequence pSeq, int pStart, int pEnd) throws IOException {
    if (pSeq == null) {
      pSeq = "null";
    }
    // pEnd is exclusive, so this writes pEnd - pStart chars.
    this.xWrite(pSeq, pStart, pEnd - pStart);
    return this;
  }

  @Override
  public Writer append(char c) throws IOException {
    this.write(c);
    return this;
  }

  /**
   * This is the same algorithm as write(char[], int, int), applied to a CharSequence. Keep both in
   * step.
   */
  protected void xWrite(CharSequence pStr, int pOffset, int pLen) throws IOException {
    if (pLen < 2) {
      if (pLen == 1) {
        this.write(pStr.charAt(pOffset));
      }
      return;
    }

    // First: do we have a leftover surrogate to deal with?
    if (fPendingSurrogate > 0) {
      char second = pStr.charAt(pOffset++);
      --pLen;
      this.write(this.convertSurrogate(second));
    }

    int vEnd = pOffset + pLen;

    loop: while (pOffset < vEnd) {
      int c = pStr.charAt(pOffset++);
      if (c < 0x80) {
        fOut.write(c);
        continue;
      }
      // Need more than one byte to output
      if (c < 0x800) { // 2-byte?
        fOut.write((byte) ((c >> 6) | 0xC0)); // 110xxxxx
        fOut.write((byte) ((c & 0x3F) | 0x80)); // 10xxxxxx
        continue;
      }
      // Ok, 3 bytes then. But might be a surrogate too:
      if (c < SURR1_FIRST || c > SURR2_LAST) { // nope, regular 3-byter
        fOut.write((byte) ((c >> 12) | 0xE0)); // 1110xxxx
        fOut.write((byte) (((c >> 6) & 0x3F) | 0x80)); // 10xxxxxx
        fOut.write((byte) ((c & 0x3F) | 0x80)); // 10xxxxxx
        continue;
      }
      // Yup, a surrogate:
      if (c > SURR1_LAST) { // must be from first range
        throwSurrogateException(c);
      }
      fPendingSurrogate = c;
      if (pOffset >= vEnd) {
        break loop;
      }
      c = this.convertSurrogate(pStr.charAt(pOffset++));
      if (c > 0x10FFFF) { // illegal, as per RFC 4627
        throwSurrogateException(c);
      }
      fOut.write((byte) ((c >> 18) | 0xF0)); // 11110xxx
      fOut.write((byte) (((c >> 12) & 0x3F) | 0x80)); // 10xxxxxx
      fOut.write((byte) (((c >> 6) & 0x3F) | 0x80)); // 10xxxxxx
      fOut.write((byte) ((c & 0x3F) | 0x80)); // 10xxxxxx
    }
  }

  protected int convertSurrogate(int pSecondPart) throws IOException {
    int vFirstPart = fPendingSurrogate;
    // Pending is cleared before validation, so a broken pair does not leave stale state behind.
    fPendingSurrogate = 0;
    // Ok, then, is the second part valid?
    if (pSecondPart < SURR2_FIRST || pSecondPart > SURR2_LAST) {
      throw new IOException("Broken surrogate pair: first char 0x" + Integer.toHexString(vFirstPart) + ", second 0x" + Integer.toHexString(pSecondPart) + "; illegal combination");
    }
    // Example: 0xD83D and 0xDE00 give 0x10000 + (0x3D << 10) + 0x200 = 0x1F600.
    return 0x10000 + ((vFirstPart - SURR1_FIRST) << 10) + (pSecondPart - SURR2_FIRST);
  }

  /**
   * This always throws. The message is chosen by the range pCode falls in.
   */
  protected void throwSurrogateException(int pCode) throws IOException {
    String vMsg;
    // Is it an invalid surrogate?
    if (pCode > 0x10FFFF) { // over max?
      vMsg = "Illegal character point (0x" + Integer.toHexString(pCode) + ") to output; max is 0x10FFFF as per RFC 4627";
    } else if (pCode >= SURR1_FIRST) {
      if (pCode <= SURR1_LAST) { // Unmatched first part (closing without second part?)
        vMsg = "Unmatched first part of surrogate pair (0x" + Integer.toHexString(pCode) + ")";
      } else {
        vMsg = "Unmatched second part of surrogate pair (0x" + Integer.toHexString(pCode) + ")";
      }
    } else { // should never get here...
      vMsg = "Illegal character point (0x" + Integer.toHexString(pCode) + ") to output";
    }
    throw new IOException(vMsg);
  }
}
