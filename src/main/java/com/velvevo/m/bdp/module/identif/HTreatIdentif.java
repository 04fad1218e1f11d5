package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.save.HStreamHandler;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.wsp.objecttype.IItemType;

/** Identification of the items: the item type of an item, found from its name. */
public class HTreatIdentif {

  public static TracePoint sTrace = TraceMgr.register(HTreatIdentif.class.getName());

  /**
   * The item type of the item pSrcUri of pWsp: the first type of the workspace master taking its
   * name, else pDefaultType (null: the unknown type).
   * @param pStream content of the item (not read: the name decides).
   */
  public static IItemType findItemTypeAndMutate(IHWorkspace pWsp, String pSrcUri, IItemType pDefaultType, HStreamHandler pStream) {
    // Only the last segment of the URI counts: "a/b/c.xml" gives "c.xml". A URI without '/' is
    // taken whole, since lastIndexOf gives -1 and the substring starts at 0.
    String vName = pSrcUri.substring(pSrcUri.lastIndexOf('/') + 1);
    IItemType vType = pWsp.findItemType(vName);
    // The type is traced before the fallback, so null means the name matched no type.
    if (sTrace.isEnabled()) sTrace.publishDebug("Item %s identified as %s", pSrcUri, vType);
    return vType != null ? vType : pDefaultType;
  }
}
