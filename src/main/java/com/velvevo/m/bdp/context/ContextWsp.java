package com.velvevo.m.bdp.context;

import eu.velvevo.core.dialog.Context;

/**
 * Context of the dialogs asked by a workspace client: the client and its id. The id is also kept
 * for the thread making the context ({@link #getThreadClientInt()}), so that the changes it makes
 * are signaled to the other clients only.
 */
public class ContextWsp extends Context implements ICtxAdapterWsp {

  protected static final ThreadLocal<Integer> sThreadClientId = new ThreadLocal<>();

  protected int fClientId;
  protected Object fClient;

  public ContextWsp(int pClientId, Object pClient) {
    fClientId = pClientId;
    fClient = pClient;
    // Nothing here clears this value, so a reused thread keeps reporting this id until another
    // context is made on it.
    sThreadClientId.set(pClientId);
  }

  /** The client id of the last context made by this thread, -1 if none. */
  public static int getThreadClientInt() {
    Integer vId = sThreadClientId.get();
    return vId != null ? vId.intValue() : -1;
  }

  @Override
  public int getClientId() {
    return fClientId;
  }

  @Override
  public Object getClient() {
    return fClient;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Only ICtxAdapterWsp is answered by this context itself; every other interface goes to
    // Context.
    if (pInterface == ICtxAdapterWsp.class) return pInterface.cast(this);
    return super.getAdapted(pInterface);
  }
}
