package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.wsp.res.IResMgr;

/** Manager of the packs (models) installed, each one declaring a workspace type or an option. */
public interface IPackMgr {

  void setResMgr(IResMgr pResMgr);

  /**
   * Reads the installed packs. findWspTypeDef only finds the packs read here, so this must run
   * first.
   */
  void initPackMgr() throws Exception;

  /**
   * The highest version of pKey between pMinVersion and pMaxVersion (undefined parts of a version
   * match anything), null if none.
   * @param pLang null: any language.
   */
  IWspTypeDef findWspTypeDef(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion, boolean pOnlyInstalled) throws Exception;
}
