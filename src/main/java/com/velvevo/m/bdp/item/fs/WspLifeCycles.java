package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;

import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycle;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The life cycle states of the items of a workspace, kept in a file of its private data (key: the
 * uri of the item, value "state|date|account"). An item with no state recorded is in the default
 * state of the service "lifeCycle" of the workspace (none without this service).
 */
public class WspLifeCycles {

  protected HWorkspaceFs fWsp;
  protected ISrcNode fFile;
  protected Properties fProps;

  public WspLifeCycles(HWorkspaceFs pWsp, ISrcNode pFile) {
    fWsp = pWsp;
    fFile = pFile;
  }

  /**
   * Loaded once, on first use. Without a file with content (status other than 1), no item has a
   * recorded state.
   */
  protected synchronized Properties xProps() throws Exception {
    if (fProps == null) {
      fProps = new Properties();
      if (fFile.getContentStatus() == 1) {
        try (InputStream vIn = fFile.newInputStream(false)) {
          fProps.load(vIn);
        }
      }
    }
    return fProps;
  }

  public ILifeCycleAspect forItem(IWspSrc pItem) {
    return new ILifeCycleAspect() {
      @Override
      public String getLcState() {
        try {
          String vValue = xProps().getProperty(pItem.getSrcUri());
          // The value "done|12345|u1" gives the state "done".
          if (vValue != null) return vValue.substring(0, vValue.indexOf('|'));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        // With no recorded state, the state is the default of the lifeCycle service, or null
        // without that service.
        IWspService vSvc = fWsp.getService(WspSvcLifeCycle.SVCCODE_lifeCycle);
        return vSvc instanceof WspSvcLifeCycle ? ((WspSvcLifeCycle) vSvc).getDefaultState(pItem) : null;
      }

      @Override
      public void updateLc(String pState, long pDt, String pBy) throws Exception {
        // Locks the same object as xProps, so a write cannot interleave with the load or with
        // another write.
        synchronized (WspLifeCycles.this) {
          xProps().setProperty(pItem.getSrcUri(), pState + "|" + pDt + "|" + pBy);
          // A missing file (-1) is created before it is opened. Every update rewrites the whole
          // set of states.
          if (fFile.getContentStatus() == -1) fFile.createAsFile();
          try (OutputStream vOut = fFile.newOutputStream(false)) {
            fProps.store(vOut, null);
          }
        }
      }
    };
  }
}
