/*
 * Keeps everything written in memory as a growing series of 64k char arrays from PoolBuffers, so
 * growing never copies content. Every array before fBuf[fLastBuf] is full, and the last one holds
 * fCount chars, so the size is fLastBuf * 64k + fCount. XBufferReader reads this live state
 * through its own position pair, so several readers can each go through the same content.
 * closeStream returns every array except the first to the pool and empties the content, and the
 * instance can still be written to afterwards.
 */
package eu.velvevo.commons.stream.chars;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

/*
 * Un writer qui stocke son contenu en mémoire dans des buffers de 64k issus du pool,
 * contrairement a StringBuilder le contenu n'est jamais recopié lors de l'agrandissement.
 * Le contenu peut être relu via getReader() ; closeStream() rend les buffers au pool.
 */
public class WriterClob extends Writer implements IClob{
  protected PoolBuffers fPoolBuf = null;
  /**
   * Array of buffer references, starting with 12 slots and doubled by xGetNextBuf when full.
   */
  protected char[][] fBuf = new char[12][];
  /**
   * -1 only until the constructor calls xGetNextBuf, which sets it to 0.
   */
  protected int fLastBuf = -1;
  protected int fCount = 0;
  protected String fContentType = null;

  /**
   * Reads from position (fPosBuf, fPos): full arrays are read up to 64k and the last one up to
   * fCount.
   */
  public class XBufferReader extends Reader{
    protected int fPosBuf = 0;
    protected int fPos = 0;
    protected int fMarkBuf = 0;
    protected int fMark = 0;
    protected boolean fCloseBufferStream = false;

    public XBufferReader(boolean pCloseBufferStream){
      fCloseBufferStream = pCloseBufferStream;
    }

    public int read() throws IOException{
      // At the end of a full array, moves to the next one; if that next one is the last, the
      // fCount check below applies.
      if(fPosBuf < fLastBuf){
        if(fPos < 64 * 1024) return fBuf[fPosBuf][fPos++];
        fPosBuf++;
        fPos = 0;
        if(fPosBuf < fLastBuf) return fBuf[fPosBuf][fPos++];
      }
      if(fPos < fCount) return fBuf[fPosBuf][fPos++];
      return -1;
    }

    /**
     * Copies from the full arrays first, then from the last one, and returns -1 only when nothing
     * at all was copied.
     */
    public int read(char[] pChars, int pOff, int pLen) throws IOException{
      int vRead = 0;
      while(fPosBuf < fLastBuf){
        if(fPos < 64 * 1024){
          int vLen = Math.min(pLen, 64 * 1024 - fPos);
          System.arraycopy(fBuf[fPosBuf], fPos, pChars, pOff, vLen);
          fPos += vLen;
          vRead += vLen;
          // Returns as soon as the request is met, which can leave fPos at 64k; the next call then
          // moves to the following array.
          if(vLen == pLen) return vRead;
          pOff += vLen;
          pLen -= vLen;
        }
        fPosBuf++;
        fPos = 0;
      }
      // on est sur le buffer courant
      if(fPos < fCount){
        int vLen = Math.min(pLen, fCount - fPos);
        System.arraycopy(fBuf[fPosBuf], fPos, pChars, pOff, vLen);
        fPos += vLen;
        return (vRead + vLen);
      }
      return (vRead == 0) ? -1 : vRead;
    }

    public boolean ready() throws IOException{
      return true;
    }

    public long skip(long n) throws IOException{
      return super.skip(n);
    }

    /**
     * readlimit is ignored because all content stays in memory, so any mark can be returned to.
     */
    public void mark(int readlimit){
      fMarkBuf = fPosBuf;
      fMark = fPos;
    }

    public boolean markSupported(){
      return true;
    }

    public void reset() throws IOException{
      fPosBuf = fMarkBuf;
      fPos = fMark;
    }

    public void close() throws IOException{
      // Buffers are released only if the reader was created with the flag set to true.
      if(fCloseBufferStream) closeStream();
    }
  }

  /**
   * Takes the first array here, so fBuf[fLastBuf] is always valid for writes.
   */
  public WriterClob(){
    xGetNextBuf();
  }

  // ************************************************************************************************
  // Implémentation de CharSequence

  public int length(){
    // Example: fLastBuf 2 and fCount 10 give 2 * 65536 + 10 = 131082.
    return (fLastBuf * 64 * 1024) + fCount;
  }

  public char charAt(int pIndex){
    // Example: index 70000 gives buffer 1 at offset 4464.
    int vIdxBuf = pIndex / (64 * 1024);
    int vOffset = pIndex % (64 * 1024);
    if(vIdxBuf > fLastBuf) throw new IndexOutOfBoundsException();
    if(vIdxBuf == fLastBuf){
      if(vOffset >= fCount) throw new IndexOutOfBoundsException();
    }
    return fBuf[vIdxBuf][vOffset];
  }

  public CharSequence subSequence(int pStart, int pEnd){
    // TODO A IMPLEMENTER A MORT
    return this.toString().subSequence(pStart, pEnd);
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Implementation IClob

  public java.io.Reader getReader(boolean pCloseWhenInputStreamIsClosed) throws Exception{
    return new XBufferReader(pCloseWhenInputStreamIsClosed);
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Implementation Writer

  public void close() throws IOException{
    // Rien à fermer : le contenu reste lisible.
  }

  public void flush() throws IOException{
    // Rien à flusher, le contenu est conservé en mémoire.
  }

  public void write(char[] pChars, int pOff, int pLen) throws IOException{
    if((pOff < 0) || (pOff > pChars.length) || (pLen < 0) || ((pOff + pLen) > pChars.length) || ((pOff + pLen) < 0)){
      throw new IndexOutOfBoundsException();
    }
    else{
      while(pLen > 0){
        // A new array is fetched only when more chars need room, so the last array can be exactly
        // full with fCount at 64k; reads and length handle that case.
        if(fCount >= 64 * 1024) xGetNextBuf();
        int vLen = Math.min(pLen, 64 * 1024 - fCount);
        System.arraycopy(pChars, pOff, fBuf[fLastBuf], fCount, vLen);
        fCount += vLen;
        pOff += vLen;
        pLen -= vLen;
      }
    }
  }

  public void write(char[] pChars) throws IOException{
    write(pChars, 0, pChars.length);
  }

  public void write(int pChar) throws IOException{
    if(fCount >= 64 * 1024) xGetNextBuf();
    fBuf[fLastBuf][fCount++] = (char)pChar;
  }

  final protected void xGetNextBuf(){
    fLastBuf++;
    fCount = 0;
    // Example: when fLastBuf reaches 12 with 12 slots, a 24-slot array is made and the first 12
    // references are copied.
    if(fBuf.length <= fLastBuf){
      // tableau de buffers plein : on double sa taille
      char[][] vNew = new char[fLastBuf * 2][];
      System.arraycopy(fBuf, 0, vNew, 0, fLastBuf);
      fBuf = vNew;
    }
    fBuf[fLastBuf] = PoolBuffers.popChars64k();
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Extensions

  /** Retourne le contenu complet sous forme de chaine. */
  public String toString(){
    // Sized to length() up front so the StringBuilder never grows.
    StringBuilder vBuf = new StringBuilder(length());
    for(int i = 0; i < fLastBuf; i++){
      vBuf.append(fBuf[i], 0, 64 * 1024);
    }
    if(fCount > 0) vBuf.append(fBuf[fLastBuf], 0, fCount);
    return vBuf.toString();
  }

  /** Retourne le contenu complet sous forme de tableau de caractères. */
  public char[] toChars(){
    long vLen = length();
    if(vLen >= Integer.MAX_VALUE) throw new ScException("Blob too big : " + vLen);
    char[] vChars = new char[(int)vLen];
    int vOffset = 0;
    for(int i = 0; i < fLastBuf; i++){
      System.arraycopy(fBuf[i], 0, vChars, vOffset, 64 * 1024);
      vOffset += 64 * 1024;
    }
    if(fCount > 0) System.arraycopy(fBuf[fLastBuf], 0, vChars, vOffset, fCount);
    return vChars;
  }

  public void writeIn(java.io.Writer pStream) throws Exception{
    for(int i = 0; i < fLastBuf; i++){
      pStream.write(fBuf[i], 0, 64 * 1024);
    }
    if(fCount > 0) pStream.write(fBuf[fLastBuf], 0, fCount);
  }

  public void writeToSaxHandler(ContentHandler pContentHandler) throws Exception{
    for(int i = 0; i < fLastBuf; i++){
      pContentHandler.characters(fBuf[i], 0, 64 * 1024);
    }
    if(fCount > 0) pContentHandler.characters(fBuf[fLastBuf], 0, fCount);
  }

  public IClob transformAsClob() throws Exception{
    return this;
  }

  /**
   * Starts at index 1 so buffer 0 stays allocated; setting fLastBuf and fCount to 0 leaves an
   * empty writer that can be reused.
   */
  public void closeStream(){
    char[][] vChars = fBuf;
    for(int i = 1; i <= fLastBuf; i++){
      PoolBuffers.freeChars(vChars[i]);
      vChars[i] = null;
    }
    fLastBuf = 0;
    fCount = 0;
  }

  @Override
  public String getContentType(){
    return fContentType;
  }

  public void setContentType(String pContentType){
    fContentType = pContentType;
  }

}
