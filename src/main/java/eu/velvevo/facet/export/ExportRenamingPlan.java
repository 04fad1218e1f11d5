package eu.velvevo.facet.export;

import com.velvevo.m.bdp.module.rename.HRenamingPlan;

import eu.velvevo.wsp.item.IWspSrc;

/**
 * Renaming plan of an item exported out of its workspace: its absolute references ("/a/b.note")
 * become relative to the item ("../a/b.note" from "/x/c.note"), so that they still point to the
 * nodes exported with it.
 */
public class ExportRenamingPlan extends HRenamingPlan {

  protected String fFolderUri;

  protected boolean fAllInPlan;

  /**
   * @param pExported the item exported.
   * @param pAllInPlan true: every uri is in the plan (isInPlan); the export passes false.
   */
  public ExportRenamingPlan(IWspSrc pExported, boolean pAllInPlan) {
    fAllInPlan = pAllInPlan;
    String vUri = pExported.getSrcUri();
    // "/x/c.note" gives "/x"; a uri without '/' gives "", so every absolute reference loses its
    // leading "/".
    fFolderUri = vUri.substring(0, Math.max(vUri.lastIndexOf('/'), 0));
  }

  @Override
  public String getNewRefUri(String pOldRefUri) {
    // Relative and null references are left as they are.
    if (pOldRefUri == null || !pOldRefUri.startsWith("/")) return pOldRefUri;
    String vFolder = fFolderUri;
    StringBuilder vUp = new StringBuilder();
    // Climbs one folder per "../" until a common ancestor is found. From "/x", "/a/b.note" gives
    // "../a/b.note" and "/x/d.note" gives "d.note". The empty folder always ends the loop.
    while (!pOldRefUri.startsWith(vFolder + "/")) {
      vFolder = vFolder.substring(0, vFolder.lastIndexOf('/'));
      vUp.append("../");
    }
    return vUp.append(pOldRefUri.substring(vFolder.length() + 1)).toString();
  }

  @Override
  public boolean isInPlan(String pRefUri) {
    return fAllInPlan;
  }
}
