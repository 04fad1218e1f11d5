package eu.velvevo.core.service;

import eu.velvevo.core.dialog.IDialog;

/**
 * Dialog of a service: one call of the service.
 */
public interface ISvcDialog extends IDialog {

  /**
   * The service this dialog is a call of.
   */
  IService getService();

}
