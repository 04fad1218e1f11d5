package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;

/**
 * A Java object that a struct cannot turn into one of its values.
 */
public class ConversionException extends ScException {

  private static final long serialVersionUID = 1L;

  public ConversionException(IStruct<?> pStruct, Object pPojo) {
    // The message gives the class and value of pPojo, or "null".
    super("Struct " + pStruct + " can not convert " + (pPojo != null ? pPojo.getClass().getName() + " : " + pPojo : "null"));
  }
}
