/*
 * HTTP provider for depot URLs. It always reports isFromScDepot as true and registers RRDdepot,
 * which fillResDesc consults before any HEAD request. Its content fetches skip the X-ScPortal
 * header check.
 */
package eu.velvevo.core.service.remotecontent.spi;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.service.remotecontent.resdesc.RRDdepot;
import eu.velvevo.src.transform.TransformVolatileException;

import java.net.URL;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Remote Content Provider for scenari depot.
 */
public class ScDepotRCSpi extends HttpRCSpi {

  /**
   * Registers a {@link RRDdepot} resource descriptor.
   */
  public ScDepotRCSpi() {
    fResDescs = new ArrayList<>();
    fResDescs.add(new RRDdepot());
  }

  @Override
  public boolean isFromScDepot(@NotNull URL pUrl) {
    return true;
  }
  
  @Override
  public ISrcNode getContent(@NotNull URL pUrl, boolean pRequireDepot, int pRedirectCounter) throws TransformVolatileException {
    // Inherited depot queries call getContent with true, and this override forces false, so the
    // depot header is never required, including on redirect hops.
    return super.getContent(pUrl, false, pRedirectCounter);
  }
  
}
