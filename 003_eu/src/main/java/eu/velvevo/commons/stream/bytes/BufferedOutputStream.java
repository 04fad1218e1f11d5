package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.pools.PoolBuffers;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered output stream using a 64k buffer taken from the pool and returned on close.
 */
public class BufferedOutputStream extends FilterOutputStream {

  /**
   * The buffer is taken from the pool when the stream is built and returned only by close. A
   * stream that is never closed keeps it out of the pool.
   */
  protected byte fBuf[] = PoolBuffers.popBytes64k();
  protected int fNextOffset;

  /**
   * Creates a new buffered output stream to write data to the
   * specified underlying output stream.
   *
   * @param   out   the underlying output stream.
   */
  public BufferedOutputStream(OutputStream out) {
    super(out);
  }


  /**
   * Writes the specified byte to this buffered output stream.
   *
   * @param      b   the byte to be written.
   * @exception  IOException  if an I/O error occurs.
   */
  @Override
  public void write(int b) throws IOException {
    if (fNextOffset >= fBuf.length) {
      this.flushBuffer();
    }
    fBuf[fNextOffset++] = (byte) b;
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array
   * starting at offset <code>off</code> to this buffered output stream.
   *
   * <p> Ordinarily this method stores bytes from the given array into this
   * stream's buffer, flushing the buffer to the underlying output stream as
   * needed.  If the requested length is at least as large as this stream's
   * buffer, however, then this method will flush the buffer and write the
   * bytes directly to the underlying output stream.  Thus redundant
   * <code>BufferedOutputStream</code>s will not copy data unnecessarily.
   *
   * @param      b     the data.
   * @param      off   the start offset in the data.
   * @param      len   the number of bytes to write.
   * @exception  IOException  if an I/O error occurs.
   */
  @Override
  public void write(byte b[], int off, int len) throws IOException {
    // Writes at least as large as the buffer bypass it. Pending bytes are flushed first so the
    // output order is kept.
    if (len >= fBuf.length) {
      if (fNextOffset > 0) {
        this.flushBuffer();
      }
      out.write(b, off, len);
      return;
    }
    // Because len is smaller than the buffer, it always fits once the buffer has been flushed.
    if (len > (fBuf.length - fNextOffset)) {
      this.flushBuffer();
    }
    System.arraycopy(b, off, fBuf, fNextOffset, len);
    fNextOffset += len;
  }

  /**
   * Flushes this buffered output stream. This forces any buffered
   * output bytes to be written out to the underlying output stream.
   *
   * @exception  IOException  if an I/O error occurs.
   * @see        java.io.FilterOutputStream#out
   */
  @Override
  public void flush() throws IOException {
    if (fNextOffset > 0) {
      this.flushBuffer();
    }
    out.flush();
  }

  @Override
  public void close() throws IOException {
    // out is null after close, which makes a repeated close a no-op.
    if (out == null) {
      return;
    }
    // finally returns the buffer and closes the wrapped stream even if the last flush fails.
    try {
      if (fNextOffset > 0) {
        this.flushBuffer();
      }
    } finally {
      PoolBuffers.freeBytes(fBuf);
      // Cleared so this stream cannot keep writing into a buffer already back in the pool.
      fBuf = null;
      // out is cleared before vOut.close, so this stream counts as closed even if that close
      // throws.
      OutputStream vOut = out;
      out = null;
      vOut.close();
    }
  }

  protected void flushBuffer() throws IOException {
    out.write(fBuf, 0, fNextOffset);
    fNextOffset = 0;
  }
}
