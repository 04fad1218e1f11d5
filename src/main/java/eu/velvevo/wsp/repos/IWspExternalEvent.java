package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.UriEventType;

import eu.velvevo.wspodb.wsp.WspExtEvtType;

/**
 * A change made to the sources of a workspace outside of it, dispatched by
 * {@link IRepository#dispatchExternalEvent(IWspExternalEvent)}.
 */
public interface IWspExternalEvent {

  /**
   * A change of one uri in the workspace getWspCode.
   */
  interface ISrcChangeAdapter {
    String getWspCode();

    String getChangedUri();

    UriEventType getUriEventType();
  }

  /**
   * A move of a source from one uri to another in the workspace getWspCode.
   */
  interface ISrcMoveAdapter {
    String getWspCode();

    String getSrcUriFrom();

    String getSrcUriTo();
  }

  WspExtEvtType getWspEvtType();

  <T> T getAdapted(Class<T> pClass);
}
