package eu.velvevo.orient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The drivers of the application by name.
 */
public class DbDriverProvider {

  /**
   * A ConcurrentHashMap allows no null key, hence the null test in getDbDriver.
   */
  protected static final Map<String, IDbDriver> sDrivers = new ConcurrentHashMap<>();

  /**
   * @return the driver of that name, or null.
   */
  public static IDbDriver getDbDriver(String pName) {
    return pName != null ? sDrivers.get(pName) : null;
  }

  /**
   * Registers a driver under its name, replacing any other of that name.
   */
  public static void addDbDriver(IDbDriver pDriver) {
    sDrivers.put(pDriver.getName(), pDriver);
  }

  /**
   * Removes the entry only if it is still this driver, so a driver that was replaced does not
   * remove its replacement.
   */
  public static void removeDbDriver(IDbDriver pDriver) {
    sDrivers.remove(pDriver.getName(), pDriver);
  }
}
