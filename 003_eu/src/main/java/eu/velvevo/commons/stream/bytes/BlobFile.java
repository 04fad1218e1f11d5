/*
 * Exposes a file on disk as a writable blob whose content type is kept in memory beside it, not in
 * the file. Each read or write opens a fresh FileInputStream or FileOutputStream on that file, so
 * the object holds no open stream between calls. Checked I/O exceptions on the write paths are
 * rethrown through TunneledException.wrap.
 */
package eu.velvevo.commons.stream.bytes;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BlobFile implements IBlobWritable {

  protected File fFile;

  protected String fContenType;

  public BlobFile(File pFile) {
    fFile = pFile;
  }

  public BlobFile(File pFile, String pContenType) {
    fFile = pFile;
    fContenType = pContenType;
  }

  @Override
  public long getLength() {
    // File.length() gives 0 when the file does not exist, so a missing file reads as an empty
    // blob.
    return fFile.length();
  }

  @Override
  public String getContentType() {
    return fContenType;
  }

  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    return new FileInputStream(fFile);
  }

  @Override
  public void writeIn(OutputStream pOutputStream) throws Exception {
    StreamUtils.write(new FileInputStream(fFile), pOutputStream);
  }

  @Override
  public IBlob transformAsBlob() throws Exception {
    return this;
  }

  @Override
  public void closeStream() {
  }

  @Override
  public OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered) {
    // pConcat true appends after the existing bytes; false reopens the file empty and writes from
    // offset zero.
    try {
      return pEnsureBuffered ? new java.io.BufferedOutputStream(new FileOutputStream(fFile, pConcat)) : new FileOutputStream(fFile, pConcat);
    } catch (FileNotFoundException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void writeFrom(InputStream pInput, boolean pConcat) throws IOException {
    try (OutputStream vOut = this.asOutputStream(pConcat, false)) {
      StreamUtils.write(pInput, vOut);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void writeFrom(IBlob pBlob, boolean pConcat) {
    try (OutputStream vOut = this.asOutputStream(pConcat, false)) {
      StreamUtils.write(pBlob.getInputStream(false), vOut);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void truncate() {
    // Opening without append mode empties the file, or creates it if absent, and the try block
    // closes it at once.
    try (OutputStream vOut = new FileOutputStream(fFile)) {
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void setContentType(String pContentType) {
    fContenType = pContentType;
  }

}
