/*
 * Base for SAX loaders of manager elements, holding the driver that DbDriverLoader injects before
 * parsing.
 */
package eu.velvevo.orient.init;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.orient.IDbDriver;

public abstract class ManagerLoaderBase extends FragmentSaxHandlerBase {

  protected IDbDriver fDbDriver;

  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }
}
