package eu.velvevo.commons.initapp;

/**
 * Identity of the running server, as shown by the ping and admin services. The values are system
 * properties, usually set by a static init file (see {@link InitApp}).
 */
public class ScFramework {

  public static final String PROP_appName = "scFramework.appName";
  public static final String PROP_frameworkVersion = "scFramework.version";
  public static final String PROP_minClientVersion = "scFramework.minClientVersion";
  public static final String PROP_configBuildId = "scFramework.configBuildId";

  /**
   * Name of the application, "server" if not set.
   */
  public static String getAppName() {
    return SystemProps.getProperties().getProperty(PROP_appName, "server");
  }

  /**
   * Version of the server: the property, else the implementation version of the built archive,
   * else "0".
   */
  public static String getFrameworkVersion() {
    String vVersion = SystemProps.getProperty(PROP_frameworkVersion);
    // This is null when the classes come without an implementation version in their manifest.
    if (vVersion == null) vVersion = ScFramework.class.getPackage().getImplementationVersion();
    return vVersion != null ? vVersion : "0";
  }

  /**
   * Oldest client version this server accepts, "0" (any) if not set.
   */
  public static String getMinClientVersion() {
    // "0" accepts any client, since every version is at least 0.
    return SystemProps.getProperties().getProperty(PROP_minClientVersion, "0");
  }

  /**
   * Build id of the configuration, or null.
   */
  public static String getConfigBuildId() {
    // There is no default: null means no configuration build id.
    return SystemProps.getProperty(PROP_configBuildId);
  }

}
