package eu.velvevo.core.agt.impl;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;

import eu.velvevo.core.agt.IBehaviorSheet;
import eu.velvevo.core.universe.IUniverse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A behavior sheet read from a source node, with its path aliases: a path "alias:rest" of the
 * sheet stands for the uri given to the alias followed by rest.
 */
public class BehaviorSheet implements IBehaviorSheet, ISrcAliasResolver {

  protected ISrcNode fSrc;

  protected IUniverse fUniverse;

  protected Map<String, String> fAliases = new ConcurrentHashMap<>();

  public BehaviorSheet(ISrcNode pSrc, IUniverse pUniverse) {
    fSrc = pSrc;
    fUniverse = pUniverse;
  }

  /**
   * @param pUri the uri the alias stands for, ending with '/' for a folder.
   */
  public void addAliasResolver(String pAlias, String pUri) {
    // A new uri for the same alias replaces the previous one. The map rejects a null alias or uri.
    fAliases.put(pAlias, pUri);
  }

  @Override
  public String resolveAlias(String pPath) {
    int vColon = pPath.indexOf(':');
    // A path starting with ':' has no alias. Example: with lib -> "/shared/lib/", "lib:a.xml"
    // gives "/shared/lib/a.xml". An unknown alias leaves the path unchanged.
    if (vColon > 0) {
      String vUri = fAliases.get(pPath.substring(0, vColon));
      if (vUri != null) return vUri + pPath.substring(vColon + 1);
    }
    return pPath;
  }

}
