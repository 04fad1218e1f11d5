/*
 * A problem held as the four values given at construction and returned unchanged by the getters.
 * Item creates these with the type "Error" for content errors.
 */
package eu.velvevo.wsp.item.impl;

import eu.velvevo.wsp.item.IItemProblem;

public class ItemProblem implements IItemProblem {

  protected String fType;
  protected String fCode;
  protected String fMessage;
  protected String fDetails;

  public ItemProblem(String pType, String pCode, String pMessage, String pDetails) {
    fType = pType;
    fCode = pCode;
    fMessage = pMessage;
    // May be null.
    fDetails = pDetails;
  }

  @Override
  public String getProblemType() {
    return fType;
  }

  @Override
  public String getProblemCode() {
    return fCode;
  }

  @Override
  public String getProblemMessage() {
    return fMessage;
  }

  @Override
  public String getProblemDetails() {
    return fDetails;
  }
}
