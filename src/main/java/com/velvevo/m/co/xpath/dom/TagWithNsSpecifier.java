package com.velvevo.m.co.xpath.dom;

/**
 * The name of an element to create, with its namespace: "{uri}name" or "{uri}prefix:name", or a
 * plain "name" in no namespace.
 */
public class TagWithNsSpecifier {

  protected String fName;

  protected String fNsTarget;

  public TagWithNsSpecifier(String pSpec) {
    // Without '{' the whole specification is the name and fNsTarget stays null. "{urn:x}p:item"
    // gives fNsTarget "urn:x" and fName "p:item".
    if (pSpec.startsWith("{")) {
      int vEnd = pSpec.indexOf('}');
      fNsTarget = pSpec.substring(1, vEnd);
      fName = pSpec.substring(vEnd + 1);
    } else {
      fName = pSpec;
    }
  }

  /**
   * null for a null or empty specification.
   */
  public static TagWithNsSpecifier createIfNotEmpty(String pSpec) {
    return pSpec != null && !pSpec.isEmpty() ? new TagWithNsSpecifier(pSpec) : null;
  }

  /** Qualified name of the element. */
  public String getName() {
    return fName;
  }

  /** Namespace URI of the element, null for no namespace. */
  public String getNsTarget() {
    return fNsTarget;
  }

}
