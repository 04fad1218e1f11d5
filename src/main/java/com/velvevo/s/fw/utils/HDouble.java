package com.velvevo.s.fw.utils;

/**
 * A mutable double, e.g. a counter shared between threads that also serves as their lock. It is
 * not synchronized itself.
 */
public class HDouble {

  protected double fValue;

  public HDouble(double pValue) {
    fValue = pValue;
  }

  public double hGet() {
    return fValue;
  }

  public void hIncreaseOne() {
    // Not atomic: threads sharing the instance must synchronize on it around each change.
    fValue++;
  }

  public void hDecreaseOne() {
    fValue--;
  }

  @Override
  public String toString() {
    return Double.toString(fValue);
  }

}
