package eu.velvevo.commons.initapp;

import java.util.Properties;

/**
 * The application's system properties: the JVM's ones, completed by the static init files (see
 * {@link InitApp}). They are the values that "${name}" refers to in the configuration files (see
 * {@link SystemPropsParser}).
 */
public class SystemProps {

  /**
   * The live properties, not a copy.
   */
  public static Properties getProperties() {
    return System.getProperties();
  }

  public static String getProperty(String pKey) {
    return System.getProperty(pKey);
  }

  public static void setProperty(String pKey, String pValue) {
    // A null value removes the property, since System.setProperty rejects a null value.
    if (pValue == null) System.clearProperty(pKey);
    else System.setProperty(pKey, pValue);
  }

}
