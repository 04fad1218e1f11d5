package com.velvevo.m.bdp.item;

/** What happened to a uri of a workspace (history entries, external events). */
public enum UriEventType {
  created, updated, deleted, moved, metaUpdated;

  /** Code of the event sent to the clients. */
  public String getEvt() {
    // The code sent is the constant's name, so renaming a constant changes what the clients
    // receive.
    return name();
  }
}
