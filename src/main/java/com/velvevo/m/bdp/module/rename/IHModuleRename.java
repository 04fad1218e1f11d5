package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

import java.io.InputStream;

/** Module rewriting the references of the items when the nodes they point to are renamed. */
public interface IHModuleRename extends IHModule {

  boolean isStreamRenamable(ISrcNode pSrcFrom);

  /**
   * The content of pSrcFrom (pSrcStream if not null) with its references renamed by pRenamingPlan,
   * to be written to pSrcTarget; null if unchanged.
   */
  IByteStream renameStream(IHRenamingPlan pRenamingPlan, ISrcNode pSrcFrom, InputStream pSrcStream, ISrcNode pSrcTarget) throws Exception;

  /** Writes pItemSrc renamed to pItemDst (both the same for a renaming in place). */
  IItem hRenameItem(IHRenamingPlan pRenamingPlan, IItemDef pItemSrc, IItemDef pItemDst, IUser pUser, int pClientId, IHTransaction pTransaction) throws Exception;
}
