package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Checksum;

/**
 * OutputStream qui crée un Blob en écrivant le stream dans des buffers de 64Ko pris dans un pool. <br> Blob que l'on peut visualiser en String avec toString, éventuellement avec un encodage.
 */
public class OutputStreamBlob extends OutputStream implements IBlobWritable {

  // Tableau de buffers
  protected byte[][] fBuf = new byte[6][];

  // Index du dernier buffer. Permet de connaitre le nombre de buffers de 64Ko remplis.
  protected int fLastBuf = -1;

  // Index du prochain octet à remplir dans le dernier buffer.
  protected int fCount = 0;

  // Le content-type
  protected String fContentType = null;

  /**
   * InputStream associé au buffer.
   */
  public class XBufferInputStream extends InputStream {

    // Index du buffer en cours de lecture
    protected int fPosBuf = 0;

    // Index du prochain octet à lire dans le buffer de l'index fPosBuf.
    protected int fPos = 0;

    // Marqueur pour le buffer
    protected int fMarkBuf = 0;

    // Marqueur pour l'index du prochain octet à lire dans le buffer de l'index fMarkBuf.
    protected int fMark = 0;

    /**
     * When true, closing the reader frees the blob's pooled buffers, which other readers of the
     * same blob also use.
     */
    protected boolean fCloseBufferStream = false;

    public XBufferInputStream(boolean pCloseBufferStream) {
      fCloseBufferStream = pCloseBufferStream;
    }

    @Override
    public int available() throws IOException {
      // Every buffer before fLastBuf holds exactly 65536 bytes; only the last one is bounded by
      // fCount. Example: fLastBuf=2, fCount=100, fPosBuf=0, fPos=10 gives 65526 + 65536 + 100 =
      // 131162.
      int vRest = fPosBuf < fLastBuf ? 65536 - fPos : fCount - fPos;
      // on ajoute les buffers intermédiaires.
      for (int i = fPosBuf + 1; i < fLastBuf; i++) {
        vRest += 65536;
      }
      // on ajoute le contenu du dernier si on n'est pas encore dessus.
      if (fLastBuf > fPosBuf) {
        vRest += fCount;
      }
      return vRest;
    }

    @Override
    public int read() throws IOException {
      // on n'est pas encore dans le dernier buffer ...
      if (fPosBuf < fLastBuf) {
        // ... et on n'a pas fini le buffer.
        if (fPos < 65536) {
          return fBuf[fPosBuf][fPos++] & 0xFF;
        }
        // on a fini le buffer et on passe au suivant:
        fPosBuf++;
        fPos = 0;
        // ... et hop, c'est pas le dernier, on lit
        if (fPosBuf < fLastBuf) {
          return fBuf[fPosBuf][fPos++] & 0xFF;
        }
      }
      // C'est le dernier, on compare par rapport à fCount (où on est arrivés en ecriture)
      if (fPos < fCount) {
        return fBuf[fPosBuf][fPos++] & 0xFF;
      }
      // Tous les buffers ont été lus
      return -1;
    }

    @Override
    public int read(byte pBytes[], int pOff, int pLen) throws IOException {
      int vRead = 0;
      // on n'est pas encore dans le dernier buffer ...
      while (fPosBuf < fLastBuf) {
        // ... et on n'a pas fini le buffer.
        if (fPos < 65536) {
          // A read may span several full buffers before it reaches the last, partial one.
          int vLen = Math.min(pLen, 65536 - fPos);
          System.arraycopy(fBuf[fPosBuf], fPos, pBytes, pOff, vLen);
          fPos += vLen;
          vRead += vLen;
          // on a lu la taille demandée --> fin
          if (vLen == pLen) {
            return vRead;
          }
          // on continue avec le buffer suivant
          pOff += vLen;
          pLen -= vLen;
        }
        // on a fini le buffer et on passe au suivant:
        fPosBuf++;
        fPos = 0;
      }
      // Le buffer courant est le dernier
      if (fPos < fCount) {
        int vLen = Math.min(pLen, fCount - fPos);
        System.arraycopy(fBuf[fPosBuf], fPos, pBytes, pOff, vLen);
        fPos += vLen;
        return vRead + vLen;
      }
      // -1 is returned only when nothing at all was copied.
      return vRead == 0 ? -1 : vRead;
    }

    @Override
    public long skip(long n) throws IOException {
      // InputStream.skip discards by reading, so it advances fPosBuf and fPos like a read.
      return super.skip(n);
    }

    @Override
    public void mark(int readlimit) {
      // readlimit is ignored. All data stays in memory, so reset can go back any distance.
      fMarkBuf = fPosBuf;
      fMark = fPos;
    }

    @Override
    public boolean markSupported() {
      return true;
    }

    @Override
    public void reset() throws IOException {
      fPosBuf = fMarkBuf;
      fPos = fMark;
    }

    @Override
    public void close() throws IOException {
      if (fCloseBufferStream) {
        OutputStreamBlob.this.closeStream();
      }
    }
  }

  /**
   * Construction du buffer
   */
  public OutputStreamBlob() {
    // The first buffer is taken at construction, so fBuf[fLastBuf] exists for the first write.
    this.xGetNextBuf();
  }

  @Override
  public long getLength() {
    // Example: fLastBuf=2, fCount=100 gives 2*65536 + 100 = 131172.
    return ((long) fLastBuf * (long) 65536) + (long) fCount;
  }

  /**
   * Revoyer un inputstream qui va permettre de se lire
   * @param pCloseWhenInputStreamIsClosed si vrai, la fermeture du inputStream entraîne celle du buffer.
   * @return inputstream
   */
  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) {
    return new XBufferInputStream(pCloseWhenInputStreamIsClosed);
  }

  /**
   * Ecrire le tableau
   */
  @Override
  public void write(byte pBytes[], int pOff, int pLen) throws IOException {
    // The check (pOff + pLen) < 0 catches int overflow of the sum.
    if ((pOff < 0) || (pOff > pBytes.length) || (pLen < 0) || ((pOff + pLen) > pBytes.length) || ((pOff + pLen) < 0)) {
      throw new IndexOutOfBoundsException();
    }
    // Complete le buffer, fait de nouveaux buffers si besoin
    while (pLen > 0) {
      // A new buffer is fetched only when a byte needs it, so a full last buffer has fCount ==
      // 65536.
      if (fCount >= 65536) {
        this.xGetNextBuf();
      }
      int vLen = Math.min(pLen, 65536 - fCount);
      System.arraycopy(pBytes, pOff, fBuf[fLastBuf], fCount, vLen);
      fCount += vLen;
      pLen -= vLen;
      pOff += vLen;
    }
  }

  /**
   * On ecrit un tableau de bytes
   * @param pBytes tableau de bytes
   */
  @Override
  public void write(byte[] pBytes) throws IOException {
    this.write(pBytes, 0, pBytes.length);
  }

  @Override
  public void write(int pByte) throws IOException {
    // Nouveau buffer le cas échéant
    if (fCount >= 65536) {
      this.xGetNextBuf();
    }
    fBuf[fLastBuf][fCount++] = (byte) pByte;
  }

  @Override
  public void flush() throws IOException {
    // vidage du stream rien d'autre
  }

  @Override
  public void close() throws IOException {
    // fermeture du stream rien d'autre
  }

  /**
   * Récupère le prochain buffer (du pool) Alloue l'étagère le cas échéant
   */
  protected final void xGetNextBuf() {
    fLastBuf++;
    fCount = 0;
    if (fBuf.length <= fLastBuf) {
      // The shelf doubles when full. Example: reaching index 6 in the initial length-6 array gives
      // a length of 12.
      byte[][] vNew = new byte[fLastBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fLastBuf);
      fBuf = vNew;
    }
    fBuf[fLastBuf] = PoolBuffers.popBytes64k();
  }

  // visualisation

  @Override
  public String toString() {
    if (fLastBuf > 0) {
      return new String(toBytes());
    } else {
      return new String(fBuf[0], 0, fCount);
    }
  }

  /**
   * Retourne le contenu en chaine de caractères selon l'encondage demandé
   * @param pEncoding Encodage de la sortie de la chaine de caractères
   * @return une chaine de caractères
   * @throws Exception si une exception est renvoyée par l'encodage
   */
  public String toString(String pEncoding) throws Exception {
    if (fLastBuf > 0) {
      return new String(toBytes(), pEncoding);
    } else {
      return new String(fBuf[0], 0, fCount, pEncoding);
    }
  }

  /**
   * Retourne le contenu du Blob dans un tableau de bytes. Possible uniquement si le blob a moins de 2^31 - 1 bytes.
   * @return tableau de bytes
   */
  public byte[] toBytes() {
    long vLen = getLength();
    // The blob must fit in one Java array, whose length is an int.
    if (vLen >= Integer.MAX_VALUE) {
      throw new ScException("Blob too big : " + vLen);
    }
    byte[] vBytes = new byte[(int) vLen];
    int vOffset = 0;
    // Full buffers are copied first, then the fCount bytes of the last one.
    for (int i = 0; i < fLastBuf; i++) {
      System.arraycopy(fBuf[i], 0, vBytes, vOffset, 65536);
      vOffset += 65536;
    }
    if (fCount > 0) {
      System.arraycopy(fBuf[fLastBuf], 0, vBytes, vOffset, fCount);
    }
    return vBytes;
  }

  // sauvegarde

  /**
   * Ecrit le contenu du blob dans le stream.
   */
  @Override
  public void writeIn(OutputStream pStream) throws Exception {
    for (int i = 0; i < fLastBuf; i++) {
      pStream.write(fBuf[i], 0, 65536);
    }
    if (fCount > 0) {
      pStream.write(fBuf[fLastBuf], 0, fCount);
    }
  }

  /**
   * Retourne ce blob.
   */
  @Override
  public IBlob transformAsBlob() throws Exception {
    return this;
  }

  /**
   * Calcul d'un checksum du blob.
   * @param pCheckSum checksum
   * @throws Exception erreur !
   */
  public void computeCheckSum(Checksum pCheckSum) throws Exception {
    for (int i = 0; i < fLastBuf; i++) {
      pCheckSum.update(fBuf[i], 0, 65536);
    }
    if (fCount > 0) {
      pCheckSum.update(fBuf[fLastBuf], 0, fCount);
    }
  }

  /**
   * On rend les buffers !
   */
  @Override
  public void closeStream() {
    byte[][] vBytes = fBuf;
    for (int i = 1; i <= fLastBuf; i++) {
      PoolBuffers.freeBytes(vBytes[i]);
      vBytes[i] = null;
    }
    fCount = 0;
    fLastBuf = -1;
  }

  @Override
  public void truncate() {
    // After the reset, a fresh pooled buffer goes to index 0 so writes can resume.
    this.closeStream();
    this.xGetNextBuf();
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  @Override
  public void setContentType(String pContentType) {
    fContentType = pContentType;

  }

  @Override
  public OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered) {
    // pConcat false empties the blob first. The blob itself is returned, so pEnsureBuffered has no
    // effect since writes already go to memory.
    if (!pConcat) {
      this.truncate();
    }
    return this;
  }

  @Override
  public void writeFrom(InputStream pInput, boolean pConcat) throws IOException {
    try {
      if (!pConcat) {
        this.truncate();
      }
      while (true) {
        // Reads go straight into the free part of the current pooled buffer. A new buffer is taken
        // once it is full.
        int vLen = 65536 - fCount;
        if (vLen == 0) {
          this.xGetNextBuf();
          vLen = 65536 - fCount;
        }
        int vRead = pInput.read(fBuf[fLastBuf], fCount, vLen);
        if (vRead == -1) {
          break;
        }
        fCount += vRead;
      }
    } finally {
      // pInput is closed here in every case, including when the read fails.
      pInput.close();
    }
  }

  @Override
  public void writeFrom(IBlob pBlob, boolean pConcat) {
    try {
      // The data is appended after the current content, or replaces it when pConcat is false.
      this.writeFrom(pBlob.getInputStream(false), pConcat);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
