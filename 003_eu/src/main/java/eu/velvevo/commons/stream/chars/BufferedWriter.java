/*
 * Collects characters in one 64k char array taken from PoolBuffers and hands them to the wrapped
 * writer in blocks, with no locking of its own. Writes fill fBuf until it is full, then
 * flushBuffer passes the used part to fOut and restarts at offset 0. Flush and close push out what
 * remains. Close sets fOut to null, which ensureOpen uses to reject later writes, and returns the
 * array to the pool.
 */
package eu.velvevo.commons.stream.chars;

import eu.velvevo.commons.pools.PoolBuffers;

import java.io.IOException;
import java.io.Writer;

/**
 * Une simple implémentation d'un writer bufferisé, avec des buffers de 64ko, sans synchronisation de thread.
 *
 */
public class BufferedWriter extends Writer{

  protected Writer fOut;
  protected char[] fBuf;
  /**
   * Number of chars waiting in fBuf, which is also the next free index, kept between 0 and 64k.
   */
  protected int fNextOffset;

  public BufferedWriter(Writer pOut){
    super(pOut);
    fOut = pOut;
    fBuf = PoolBuffers.popChars64k();
    fNextOffset = 0;
  }

  @Override
  public void write(int pChar) throws IOException{
    ensureOpen();
    // A full buffer is emptied only when another char arrives, so a buffer that has just filled
    // waits for the next write or flush.
    if(fNextOffset >= 64 * 1024) flushBuffer();
    fBuf[fNextOffset++] = (char)pChar;
  }

  @Override
  public void write(char[] pBuf, int pOffset, int pLen) throws IOException{
    ensureOpen();
    // The last test catches int overflow of pOffset + pLen.
    if((pOffset < 0) || (pOffset > pBuf.length) || (pLen < 0) || ((pOffset + pLen) > pBuf.length) || ((pOffset + pLen) < 0)){
      throw new IndexOutOfBoundsException();
    }
    else if(pLen == 0){
      return;
    }
    else{
      // Blocks of 64k or more skip the buffer; waiting chars are flushed first so output order is
      // kept.
      if(pLen >= 64 * 1024){
        if(fNextOffset > 0) flushBuffer();
        fOut.write(pBuf, pOffset, pLen);
        return;
      }

      int vBegin = pOffset;
      int vEnd = pOffset + pLen;
      while(vBegin < vEnd){
        // Example: with 65000 chars waiting and 1000 to write, 536 are copied, the buffer is
        // flushed, then the other 464 are copied.
        int vCount = Math.min(64 * 1024 - fNextOffset, vEnd - vBegin);
        System.arraycopy(pBuf, vBegin, fBuf, fNextOffset, vCount);
        vBegin += vCount;
        fNextOffset += vCount;
        if(fNextOffset >= 64 * 1024) flushBuffer();
      }
    }
  }

  @Override
  public void write(String str, int pOffset, int pLen) throws IOException{
    ensureOpen();
    int vBegin = pOffset;
    int vEnd = pOffset + pLen;
    while(vBegin < vEnd){
      int vCount = Math.min(64 * 1024 - fNextOffset, vEnd - vBegin);
      str.getChars(vBegin, vBegin + vCount, fBuf, fNextOffset);
      vBegin += vCount;
      fNextOffset += vCount;
      if(fNextOffset >= 64 * 1024) flushBuffer();
    }
  }

  @Override
  public void flush() throws IOException{
    if(fNextOffset > 0) flushBuffer();
    fOut.flush();
  }

  @Override
  public void close() throws IOException{
    // A second close returns without doing anything.
    if(fOut == null) return;
    try{
      if(fNextOffset > 0) flushBuffer();
    }
    finally{
      // Runs even if the final flush throws, so the array always goes back to the pool and the
      // writer ends up closed.
      PoolBuffers.freeChars(fBuf);
      fBuf = null;
      Writer vOut = fOut;
      fOut = null;
      vOut.close();
    }
  }

  protected void ensureOpen() throws IOException{
    if(fOut == null) throw new IOException("Stream closed");
  }

  protected void flushBuffer() throws IOException{
    fOut.write(fBuf, 0, fNextOffset);
    fNextOffset = 0;
  }
}
