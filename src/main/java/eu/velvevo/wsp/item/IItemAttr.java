package eu.velvevo.wsp.item;

/** An attribute of an item: a reference ("Ref") to another node... */
public interface IItemAttr {

  /** Interned type ("Ref"). */
  String getAttrType();

  String getRefUri();

  /**
   * Changes the reference in place; the item keeps the same attribute object.
   */
  void setRefUri(String pRefUri);
}
