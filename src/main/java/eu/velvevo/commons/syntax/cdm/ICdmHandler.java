package eu.velvevo.commons.syntax.cdm;

/**
 * Receives the events of a CDM document, in document order. Names are empty for unnamed items
 * (root, array members); a root made of a single quoted word comes as a property with a null
 * name.
 */
public interface ICdmHandler {

  /**
   * A named quoted value: <code>name'value'</code>.
   */
  void property(CharSequence pName, CharSequence pValue) throws Exception;

  /**
   * An object opened by <code>name(</code>.
   */
  void startObject(CharSequence pName) throws Exception;

  /**
   * The <code>)</code> closing the current object.
   */
  void endObject() throws Exception;

  /**
   * An array opened by <code>name*</code>.
   */
  void startArray(CharSequence pName) throws Exception;

  /**
   * The <code>-</code> closing the current array.
   */
  void endArray() throws Exception;
}
