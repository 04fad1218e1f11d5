package com.velvevo.src.aspect;

/**
 * A definition of aspect, known by its name (used in traces only: definitions are compared by
 * identity).
 */
public class SrcAspectDef<T> implements ISrcAspectDef<T> {

  /**
   * Used only by toString; two definitions with the same name are still different keys, since they
   * compare by identity.
   */
  protected final String fName;

  protected final boolean fCanReadContent;

  /**
   * @param pCanReadContent see {@link ISrcAspectDef#canReadContent()}.
   */
  public SrcAspectDef(String pName, boolean pCanReadContent) {
    fName = pName;
    fCanReadContent = pCanReadContent;
  }

  @Override
  public boolean canReadContent() {
    return fCanReadContent;
  }

  @Override
  public String toString() {
    return fName;
  }
}
