package eu.velvevo.wsp.res;

import eu.velvevo.commons.initapp.ScVersion;

/** Listener of the changes of the local resources (packs) of an {@link IResMgr}. */
public interface IResListerner {

  /**
   * The addedLocalRes events of one set of changes arrive between its startSession and its
   * endSession.
   */
  enum LocalResEventType {
    /** A set of changes starts. */
    startSession,
    /** A set of changes ends. */
    endSession,
    /** A resource has been added (or updated). */
    addedLocalRes
  }

  /** @return false to be removed from the listeners. */
  boolean onLocalResUpdate(LocalResEventType pLocalResEventType, String pKey, String pLang, ScVersion pVersion);
}
