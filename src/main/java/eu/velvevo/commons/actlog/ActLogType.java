package eu.velvevo.commons.actlog;

import java.util.Arrays;

/**
 * An activity type given by its IRI. Subclasses add {@link ActLogField} members carrying the
 * details of one activity.
 */
public class ActLogType implements IActLogType {

  protected final String fIRI;

  public ActLogType(String pIRI) {
    fIRI = pIRI;
  }

  @Override
  public String getIRI() {
    return fIRI;
  }

  @Override
  public String toString() {
    return fIRI;
  }

  /**
   * @return a new array: pProps (null for none) followed by pProp.
   */
  public static Object[] addProp(Object[] pProps, Object pProp) {
    // A null or empty pProps gives a one-element array: addProp(null, x) gives [x].
    if (pProps == null || pProps.length == 0) return new Object[] {pProp};
    // copyOf pads the new last slot with null, which is filled just below. pProps itself is not
    // changed.
    Object[] vResult = Arrays.copyOf(pProps, pProps.length + 1);
    vResult[pProps.length] = pProp;
    return vResult;
  }

}
