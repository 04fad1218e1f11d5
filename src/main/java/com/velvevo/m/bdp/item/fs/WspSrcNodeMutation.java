/*
 * Wraps a source node but serves its content from a blob set by initByStream instead of from the
 * wrapped node. The size and the input stream both read that blob.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.module.mutation.IMutator;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.stream.bytes.IBlob;

import java.io.InputStream;

/** A resource as changed by a mutation module: its content is the mutated stream. */
public class WspSrcNodeMutation extends SrcNodeWrapper {

  protected String fUriRes;
  protected IMutator fMutator;
  protected IBlob fContent;

  public WspSrcNodeMutation(ISrcNode pSubSource, String pUriRes, IMutator pMutator) {
    super(pSubSource);
    fUriRes = pUriRes;
    fMutator = pMutator;
  }

  public WspSrcNodeMutation initByStream(HStreamHandler pStream, XItemCacheData pDatas) {
    // initByStream must run before the size or the content is read, since both use fContent.
    fContent = pStream.asBlob();
    return this;
  }

  @Override
  public long getContentSize() {
    return fContent.getLength();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fContent.getInputStream(true);
  }
}
