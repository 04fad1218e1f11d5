package com.velvevo.src.feature.paths;

/**
 * Resolves the aliases that start some paths (a name standing for a folder of the tree).
 */
public interface ISrcAliasResolver {

  /**
   * pPath with its alias replaced by what it stands for; pPath itself when it has no alias known
   * here.
   */
  String resolveAlias(String pPath);
}
