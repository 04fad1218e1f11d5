package eu.velvevo.orient.init;

import eu.velvevo.orient.IDbDriver;

/**
 * Configure le driver OrientDb par java
 */
public interface IDbDriverConfig {
  
  /**
   * Called for each "javaConfig" element, on the driver already chosen or created from the root
   * element.
   */
  void configureDriver(IDbDriver pDbDriver);
  
}
