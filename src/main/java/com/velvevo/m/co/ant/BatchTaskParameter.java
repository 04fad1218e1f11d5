package com.velvevo.m.co.ant;

/**
 * A variable given to the batch of a BatchTask: {@code <param name="..." value="..."/>}.
 */
public class BatchTaskParameter {

  /**
   * fName and fValue stay null until their setter is called.
   */
  protected String fName;

  protected String fValue;

  public String getName() {
    return fName;
  }

  public void setName(String pName) {
    fName = pName;
  }

  public String getValue() {
    return fValue;
  }

  public void setValue(String pValue) {
    fValue = pValue;
  }

}
