/*
 * Base for services that reach a database driver through another service, found by a configured
 * code in the shared universe.
 */
package eu.velvevo.orient.service;

import eu.velvevo.core.service.SvcBase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;

public abstract class SvcDbDriverBase  extends SvcBase {

  protected String fSvcDbDriverCode;

  protected ISvcDbDriver fSvcDbDriver;

  public IDbDriver getDbDriver(){
    return getSvcDbDriver().getDbDriver();
  }

  public ISvcDbDriver getSvcDbDriver(){
    // The lookup result is cached once found, so the code must be set before the first call; a
    // later setSvcDbDriverCode does not replace a cached service.
    if (fSvcDbDriver == null) {
      fSvcDbDriver = (ISvcDbDriver) fUnivers.getService(fSvcDbDriverCode);
    }
    return fSvcDbDriver;
  }


  @Override
  public void initAndLinkSvcs() {
    getSvcDbDriver();
  }


  public void setSvcDbDriverCode(final String pSvcDbDriverCode) {
    fSvcDbDriverCode = pSvcDbDriverCode;
  }

}
