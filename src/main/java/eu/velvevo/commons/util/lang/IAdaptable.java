package eu.velvevo.commons.util.lang;

/**
 * Object able to give another view of itself (or of an object it holds) for a given interface.
 */
public interface IAdaptable {

  /**
   * Object implementing pInterface for this object, or null when it has none.
   */
  <T> T getAdapted(Class<T> pInterface);
}
