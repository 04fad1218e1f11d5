/*
 * Executor for workspace items that handles only linkParentsOutOfFolder, building its executable
 * expression from the expression and the build context; for any other expression it returns null,
 * so the generic executor goes on to its next executor.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;

/** Executor of the searches on the items of a workspace: their links (linkParentsOutOfFolder). */
public class SearchExecutorItem implements ISearchExecutor {

  protected IHWorkspace fWsp;

  public SearchExecutorItem(IHWorkspace pWsp) {
    fWsp = pWsp;
  }

  @Override
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
    return pExp instanceof LinkParentsOutOfFolder ? new LinkParentsOutOfFolderExecExp(this).init((LinkParentsOutOfFolder) pExp, pMakeContext) : null;
  }
}
