package com.velvevo.m.bdp.module.mutation;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;

import java.io.InputStream;

/** Module changing the resources of the items when they are read. */
public interface IMutationModule extends IHModule {

  /** The resource pUriRes (node pSrc, content pStream or read from pSrc), null if not handled. */
  HStreamHandler mutateRes(String pUriRes, ISrcNode pSrc, InputStream pStream);
}
