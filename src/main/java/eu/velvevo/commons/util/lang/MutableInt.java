package eu.velvevo.commons.util.lang;

/**
 * Mutable int, for example a cursor advanced by the methods it is given to. The value is the
 * public field fValue.
 */
public class MutableInt extends Number {

  private static final long serialVersionUID = 1L;

  /**
   * Read and written directly, with no synchronization, so a change made in one thread may not be
   * seen by another.
   */
  public int fValue;

  public MutableInt() {
  }

  public MutableInt(int pValue) {
    fValue = pValue;
  }

  @Override
  public int intValue() {
    return fValue;
  }

  @Override
  public long longValue() {
    return fValue;
  }

  @Override
  public float floatValue() {
    return fValue;
  }

  @Override
  public double doubleValue() {
    return fValue;
  }

  @Override
  public String toString() {
    return Integer.toString(fValue);
  }
}
