package com.velvevo.m.bdp.context;

/** What a dialog context tells of the workspace client (UI) that sent the request. */
public interface ICtxAdapterWsp {

  /** -1 when the request comes from no client. */
  int getClientId();

  /** The client, null if none. */
  Object getClient();
}
