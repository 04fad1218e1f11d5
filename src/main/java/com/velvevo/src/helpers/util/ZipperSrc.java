package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;

import eu.velvevo.commons.stream.bytes.BlobFile;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.IByteStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The zip archive of a node: the nodes below a folder (their paths relative to it), or a file alone
 * (by its name).
 */
public class ZipperSrc implements IByteStream {

  protected final ISrcNode fRoot;

  protected final ISrcFilterNode fFilter;

  protected final String fPathPrefix;

  /**
   * @param pFilter skips nodes (and the nodes below them), may be null.
   * @param pPathPrefix folder of the archive the entries are put in ("a/b"), null for none.
   */
  public ZipperSrc(ISrcNode pRoot, ISrcFilterNode pFilter, String pPathPrefix) {
    fRoot = pRoot;
    fFilter = pFilter;
    // The prefix always ends with "/" or is empty: "a/b" and "a/b/" both give "a/b/".
    fPathPrefix = pPathPrefix == null || pPathPrefix.isEmpty() ? "" : (pPathPrefix.endsWith("/") ? pPathPrefix : pPathPrefix + "/");
  }

  @Override
  public void writeIn(OutputStream pOutputStream) throws Exception {
    ZipOutputStream vZip = new ZipOutputStream(pOutputStream);
    if (fRoot.getContentStatus() == 2) {
      // The folder itself gets no entry; its children sit at the top of the archive, under the
      // prefix.
      for (ISrcNode vChild : fRoot.listChildrenNodes(null))
        xAdd(vZip, vChild, fPathPrefix);
    } else if (fRoot.getContentStatus() == 1) {
      xAdd(vZip, fRoot, fPathPrefix);
    }
    // finish() and not close(), so the caller's stream stays open.
    vZip.finish();
  }

  protected void xAdd(ZipOutputStream pZip, ISrcNode pNode, String pFolder) throws Exception {
    // A rejected folder drops its whole subtree from the archive.
    if (fFilter != null && !fFilter.acceptNode(pNode)) return;
    int vStatus = pNode.getContentStatus();
    String vPath = pFolder + pNode.getContentName();
    if (vStatus == 1) {
      ZipEntry vEntry = new ZipEntry(vPath);
      long vDt = pNode.getLastModif();
      // -1 means the date is unknown; the entry then keeps the default time.
      if (vDt > 0) vEntry.setTime(vDt);
      pZip.putNextEntry(vEntry);
      try (InputStream vIn = pNode.newInputStream(true)) {
        vIn.transferTo(pZip);
      }
      pZip.closeEntry();
    } else if (vStatus == 2) {
      // In the zip format, a trailing "/" marks a directory entry.
      pZip.putNextEntry(new ZipEntry(vPath + "/"));
      pZip.closeEntry();
      for (ISrcNode vChild : pNode.listChildrenNodes(null))
        xAdd(pZip, vChild, vPath + "/");
    }
  }

  /**
   * The archive in a temporary file, removed when the JVM ends.
   */
  @Override
  public IBlob transformAsBlob() throws Exception {
    File vTmp = File.createTempFile("zipSrc", ".zip");
    vTmp.deleteOnExit();
    try (OutputStream vOut = new FileOutputStream(vTmp)) {
      writeIn(vOut);
    }
    return new BlobFile(vTmp, "application/zip");
  }

  /**
   * The archive, built in a temporary file removed when the stream is closed.
   */
  @Override
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
    File vTmp = File.createTempFile("zipSrc", ".zip");
    try (OutputStream vOut = new FileOutputStream(vTmp)) {
      writeIn(vOut);
    } catch (Exception e) {
      // The file is removed on failure, since no stream will be returned to delete it.
      vTmp.delete();
      throw e;
    }
    return new FileInputStream(vTmp) {
      @Override
      public void close() throws IOException {
        super.close();
        // The file is deleted only after it is closed, once nothing holds it open.
        vTmp.delete();
      }
    };
  }

  @Override
  public void closeStream() {
    // Nothing kept open.
  }

}
