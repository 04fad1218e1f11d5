package eu.velvevo.core.universe;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Context of the loading of a group of universes started together (a boot group): the universes
 * loaded with it are siblings. It is the context of all the loaders of their files.
 * <ul>
 * <li>getProps(): properties of the load, also used to replace the ${...} of the files (before the
 * system properties).</li>
 * <li>getParentUniverse(): the universe the universes of the group depend on, or null.</li>
 * </ul>
 */
public class UniverseLoaderContext implements IAdaptable {

  protected final IUniverse fParentUniverse;

  /**
   * The props map itself is handed out by getProps and getAdapted, so changes made through either
   * are seen by both.
   */
  protected final Map<String, Object> fProps = new HashMap<>();

  /** Universes of the group, by code, in loading order. */
  protected final Map<String, IUniverse> fUniverses = new LinkedHashMap<>();

  public UniverseLoaderContext() {
    this(null);
  }

  public UniverseLoaderContext(IUniverse pParentUniverse) {
    fParentUniverse = pParentUniverse;
  }

  public IUniverse getParentUniverse() {
    return fParentUniverse;
  }

  public Map<String, Object> getProps() {
    return fProps;
  }

  /**
   * Adds a universe to the group. A universe with the same code replaces the previous one.
   */
  public synchronized void addUniverse(IUniverse pUniverse) {
    // A replaced code keeps its first position in the loading order, as LinkedHashMap does on put
    // of an existing key.
    fUniverses.put(pUniverse.getUniverseCode(), pUniverse);
  }

  /**
   * @return a read-only copy of the universes of the group, by code.
   */
  public synchronized Map<String, IUniverse> getUniverses() {
    // A copy, so callers can iterate it without holding the lock while other threads add
    // universes.
    return Collections.unmodifiableMap(new LinkedHashMap<>(fUniverses));
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == UniverseLoaderContext.class)
      return (T) this;
    if (pInterface == FragmentSaxHandlerBase.IInitProps.class)
      return (T) fProps;
    return null;
  }

}
