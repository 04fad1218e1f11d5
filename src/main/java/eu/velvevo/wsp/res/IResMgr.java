package eu.velvevo.wsp.res;

import com.velvevo.src.ISrcNode;

/** Manager of the local resources: folders known by a key (and a language). */
public interface IResMgr {

  /**
   * A listener returning false is dropped (see IResListerner).
   */
  void addLocalResListener(IResListerner pListener);

  /** Folder of the resource pKey (pLang may be null), null if unknown. */
  ISrcNode findRes(String pKey, String pLang) throws Exception;
}
