package eu.velvevo.commons.stream.bytes;

import java.io.OutputStream;

/**
 * Un OutputStream qui ne fait que compter le nombre d'octets écrits.
 */
public class OutputStreamCounter extends OutputStream {
  /**
   * This is a long, so counts beyond 2^31 bytes do not overflow.
   */
  protected long fCount = 0;

  /**
   * Compte le nombre de bytes écrits et les transmet à l'OutputStream encapsulé.
   */
  public static class OutputStreamCounterWrapper extends OutputStreamCounter {
    protected OutputStream fOut;

    public OutputStreamCounterWrapper(OutputStream pOut) {
      fOut = pOut;
    }

    @Override
    public void write(byte pBytes[], int pOff, int pLen) throws java.io.IOException {
      // The count is updated before delegating, so bytes from a write that throws are still
      // counted.
      fCount += pLen;
      fOut.write(pBytes, pOff, pLen);
    }

    @Override
    public void write(byte pBytes[]) throws java.io.IOException {
      fCount += pBytes.length;
      fOut.write(pBytes);
    }

    @Override
    public void write(int pByte) throws java.io.IOException {
      fCount++;
      fOut.write(pByte);
    }

    @Override
    public void flush() throws java.io.IOException {
      fOut.flush();
    }

    @Override
    public void close() throws java.io.IOException {
      // Closing the counter also closes the wrapped stream.
      fOut.close();
    }
  }

  /**
   * Ajoute le nombre de bytes et ne les écrit pas.
   */
  @Override
  public void write(byte pBytes[], int pOff, int pLen) throws java.io.IOException {
    // Only pLen is counted; the array and offset are never read.
    fCount += pLen;
  }

  /**
   * Ajoute le nombre de bytes et ne les écrit pas.
   */
  @Override
  public void write(byte pBytes[]) throws java.io.IOException {
    fCount += pBytes.length;
  }

  /**
   * Ecrire un seul byte
   */
  @Override
  public void write(int pByte) throws java.io.IOException {
    fCount++;
  }

  /**
   * @return le nombre d'octets écrits.
   */
  public long getLength() {
    return fCount;
  }

  /**
   * Permet de remettre à zéro le compteur d'octets écrits.
   */
  public void resetCounter() {
    // Only the count is reset; the stream stays usable.
    fCount = 0;
  }
}
