package eu.velvevo.core.service.adminServer;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Administration of the server: its info (name, versions, build ids and the universe preferences
 * chosen in the configuration), its trace points and its chrono points.
 */
public class SvcAdminServer extends SvcBase {

  /** JSON key -> name of the universe preference shown under that key by GetServerInfo. */
  protected Map<String, String> fUniversePropertyShown;

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminServerDialog(this);
  }

  /**
   * @return JSON key -> name of a universe preference, added to the GetServerInfo answer; null
   *         when none.
   */
  public Map<String, String> getUniversePropertyShown() {
    // Keys come in the order they were added, as the configuration gives them.
    return fUniversePropertyShown;
  }

  /**
   * Shows the universe preference pPrefName under the key pKey in the GetServerInfo answer.
   */
  public void addUniversePropertyShown(String pKey, String pPrefName) {
    // Created on first add, so a service showing nothing keeps null.
    if (fUniversePropertyShown == null)
      fUniversePropertyShown = new LinkedHashMap<>();
    fUniversePropertyShown.put(pKey, pPrefName);
  }

}
