package eu.velvevo.core.service.generic;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.HashMap;
import java.util.Map;

/**
 * A service made of its configuration only (see SvcGenericLoader): typed attributes (data read by
 * the dialog, SvcGenericDialog.getSvcAttribute) and the object its action "Do" answers with,
 * usually the sender writing the response.
 */
public class SvcGeneric extends SvcBase {

  /**
   * The same object is returned to every call of "Do". It stays null when the configured class
   * could not be created.
   */
  protected Object fDialogResult;

  /**
   * A code declared twice keeps its last data.
   */
  protected final Map<String, IServiceData> fSvcAttributes = new HashMap<>();

  @Override
  public ISvcDialog newDialog() {
    return new SvcGenericDialog(this);
  }

  public Object getDialogResult() {
    return fDialogResult;
  }

  public void setDialogResult(Object pDialogResult) {
    fDialogResult = pDialogResult;
  }

  /**
   * The attribute declared under pCode, null when there is none.
   */
  public IServiceData getSvcAttribute(String pCode) {
    return fSvcAttributes.get(pCode);
  }

  public void setSvcAttribute(String pCode, IServiceData pData) {
    fSvcAttributes.put(pCode, pData);
  }

}
