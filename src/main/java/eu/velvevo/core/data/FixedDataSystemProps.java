package eu.velvevo.core.data;

import eu.velvevo.core.dialog.IDialog;

/**
 * Data type "fixe-systemProperties": the definition is the name of a system property, the value
 * that property as it is when read (null when it is not set).
 */
public class FixedDataSystemProps extends FixedData {

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // The name is trimmed, so whitespace around it in the definition is ignored.
    return fValue != null ? System.getProperty(fValue.trim()) : null;
  }

}
