package eu.velvevo.commons.util.lang;

/**
 * Loading of classes by name, for the classes named in configuration files.
 */
public class ClassLoading {

  /**
   * Loads and initializes the class pName, looked up first in the context class loader of the
   * current thread (the web application), then in the loader of this class. A class that cannot
   * be found is thrown as a tunneled ClassNotFoundException.
   * <p>
   * The returned Class is raw, so that callers can assign it to the Class type they expect.
   * </p>
   */
  @SuppressWarnings("rawtypes")
  public static Class forName(String pName) {
    // Some threads have no context loader; only the loader of this class is then tried.
    ClassLoader vCtxLoader = Thread.currentThread().getContextClassLoader();
    if (vCtxLoader != null) {
      try {
        // The web application's loader is tried first, so its classes are found even when this
        // library's loader cannot see them.
        return Class.forName(pName, true, vCtxLoader);
      } catch (ClassNotFoundException e) {
        // looked up below
      }
    }
    try {
      return Class.forName(pName, true, ClassLoading.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      // Reached only when both loaders fail.
      throw TunneledException.wrap(e);
    }
  }
}
