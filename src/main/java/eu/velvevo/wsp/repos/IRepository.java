package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.res.IResMgr;

import java.io.InputStream;
import java.util.Map;

/**
 * The repository of the workspaces: one {@link IWspHandler} per workspace listed by its
 * {@link IWspProvider}.
 */
public interface IRepository {

  IUniverse getUniverse();

  /**
   * Lists and creates the workspaces this repository handles.
   */
  IWspProvider getWspProvider();

  /**
   * WspType.loadWspType builds its WspTypeContentHandler with this manager.
   */
  IResMgr getResMgr();

  IPackMgr getPackMgr();

  /** The workspace pCode, null if unknown (or not loaded when pForceToLoad is false). */
  IHWorkspace getWsp(String pCode, boolean pForceToLoad);

  IWspHandler getWspHandler(String pCode, boolean pForceToLoad);

  IWspSrc getWspSrcBySrcId(String pSrcId);

  WspType parseWspType(InputStream pInput) throws Exception;

  /** Workspace service loaders by service name (skinSet, lifeCycle, responsibilities...). */
  Map<String, Class<?>> getWspServiceLoaders();

  /**
   * A new watcher on the changes of the workspace pCdWsp.
   */
  IWspWatcher createWspWatcher(String pCdWsp);

  boolean isServerMode();

  /**
   * The listeners receive WspHandlerEvent objects about the workspace handlers.
   */
  void addWspHandlerListener(IWspHandlerListener pListener);

  void removeWspHandlerListener(IWspHandlerListener pListener);

  void dispatchExternalEvent(IWspExternalEvent pEvent);

  /** Client id of the changes made by this thread (external events). */
  void forceClientId(Integer pId);

  void unloadRepository();
}
