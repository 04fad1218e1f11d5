package eu.velvevo.commons.util.xml;

/**
 * A fragment handler that builds an object from the fragment it reads.
 */
public interface IObjectLoader<T> extends IFragmentSaxHandler {

  /**
   * The object built from the fragment. Loaders create it on the root element, so callers may take
   * it right after handing the element over, while its content is still to be read.
   */
  T getLoadedObject();

}
