package eu.velvevo.core.service;

import com.velvevo.m.co.donnee.IComputedData;

import eu.velvevo.core.dialog.IDialog;

/**
 * A service computing a value for a dialog.
 */
public interface IServiceComputor {

  /**
   * @param pArguments arguments of the call, may be null.
   */
  IComputedData computeAsData(IDialog pDialog, Object pArguments) throws Exception;

}
