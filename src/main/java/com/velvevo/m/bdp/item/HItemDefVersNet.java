package com.velvevo.m.bdp.item;

/**
 * The links of an item in one direction: a chain of pointers (link name, uri of the item at the
 * other end), in the order of the content of the item. Uris are interned so that pointers to the
 * same item may be compared with ==.
 */
public class HItemDefVersNet {

  /** One link: its name, the uri of the item at the other end, the next pointer. */
  public static class HPointer {
    public String fName;
    public String fUriDest;
    public HPointer fNextPointer;
  }

  protected String fSrcUri;
  public HPointer fFirstPointer;
  protected HPointer fLastPointer;

  public HItemDefVersNet(String pSrcUri) {
    fSrcUri = pSrcUri;
  }

  public String getSrcUri() {
    return fSrcUri;
  }

  /** Appends a link (names and uris interned). */
  public void addPointer(String pName, String pUriDest) {
    HPointer vPointer = new HPointer();
    // Interning lets pointers to the same item be compared with ==; a null name or uri throws
    // NullPointerException.
    vPointer.fName = pName.intern();
    vPointer.fUriDest = pUriDest.intern();
    // A null last pointer means the chain is empty, so the first link sets both ends; later links
    // are appended in constant time.
    if (fLastPointer == null) fFirstPointer = vPointer;
    else fLastPointer.fNextPointer = vPointer;
    fLastPointer = vPointer;
  }
}
