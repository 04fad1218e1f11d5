package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeBase;

import eu.velvevo.commons.util.lang.ScException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file, root of its tree (URI ""), whose content is a stream that can be read once.
 */
public class SrcNodeOneShot extends SrcNodeBase {

  /**
   * Set to null once given out, so null means the content has already been read.
   */
  protected InputStream fInput;

  protected final long fSize;

  protected final long fLastModif;

  protected final String fContentType;

  /**
   * Size, date and type unknown.
   */
  public SrcNodeOneShot(InputStream pInput) {
    this(pInput, -1, -1, null);
  }

  /**
   * @param pSize size of the content, -1 if unknown.
   * @param pLastModif date of the content, -1 if unknown.
   * @param pContentType mime type of the content, null if unknown.
   */
  public SrcNodeOneShot(InputStream pInput, long pSize, long pLastModif, String pContentType) {
    fInput = pInput;
    fSize = pSize;
    fLastModif = pLastModif;
    fContentType = pContentType;
  }

  @Override
  public String getSrcUri() {
    return "";
  }

  @Override
  public int getContentStatus() {
    return 1;
  }

  @Override
  public long getContentSize() {
    return fSize;
  }

  @Override
  public long getLastModif() {
    return fLastModif;
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  /**
   * The stream of the content, the first time only.
   *
   * @throws ScException when it has already been given.
   */
  @Override
  public synchronized InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // The stream is taken and cleared under the lock, so only one caller ever gets it, even across
    // threads.
    InputStream vIn = fInput;
    if (vIn == null) throw new ScException("The content of this source has already been read.");
    fInput = null;
    // It is wrapped only when buffering is asked for and the stream is not already a
    // BufferedInputStream.
    return pEnsureBuffered && !(vIn instanceof BufferedInputStream) ? new BufferedInputStream(vIn) : vIn;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return pListToAppend != null ? pListToAppend : new ArrayList<>();
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // Only the root exists; any other URI gives a missing node.
    return pUri.isEmpty() ? this : new SrcNodeNull(pUri);
  }
}
