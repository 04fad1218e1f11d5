package eu.velvevo.core.data;

import com.velvevo.m.co.donnee.DataBase;

import eu.velvevo.core.dialog.IDialog;

/**
 * Data type "fixe" (also the type of a data declared without type): its value is its definition,
 * as written.
 */
public class FixedData extends DataBase {

  public FixedData() {
  }

  public FixedData(String pValue) {
    fValue = pValue;
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // Returned as written: the dialog, owner and arguments are not used.
    return fValue;
  }

  @Override
  public int getLevel() {
    return LEVEL_FIXED;
  }

}
