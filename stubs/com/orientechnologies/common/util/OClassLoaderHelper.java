/*
 * Stand-in for one class of the OrientDB 1.7.10 library (orient-commons): it replaces
 * com.orientechnologies.common.util.OClassLoaderHelper and must come before orient-commons on the
 * classpath. Same public API as the library class; only the provider lookup differs.
 *
 * The library class calls javax.imageio.spi.ServiceRegistry.lookupProviders, which since Java 9
 * refuses any service type that is not an ImageIO one, so OrientDB cannot find its engines,
 * factories and functions. java.util.ServiceLoader reads the same META-INF/services files.
 */
package com.orientechnologies.common.util;

import java.util.Iterator;
import java.util.ServiceLoader;

public class OClassLoaderHelper {

  /**
   * Looks up the providers of a service with the class loader that loaded OrientDB.
   */
  public static synchronized <T> Iterator<T> lookupProviderWithOrientClassLoader(Class<T> pClazz) {
    return lookupProviderWithOrientClassLoader(pClazz, OClassLoaderHelper.class.getClassLoader());
  }

  /**
   * Looks up the providers of a service with the given class loader, which is also set as the
   * thread's context class loader during the lookup, as the library class does.
   */
  public static synchronized <T> Iterator<T> lookupProviderWithOrientClassLoader(Class<T> pClazz, ClassLoader pOrientClassLoader) {
    final ClassLoader vOrigClassLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(pOrientClassLoader);
    try {
      return ServiceLoader.load(pClazz, pOrientClassLoader).iterator();
    } finally {
      Thread.currentThread().setContextClassLoader(vOrigClassLoader);
    }
  }
}
