package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;

/**
 * Data type "xsl-double": a stylesheet whose output is a stylesheet, applied in turn to the same
 * context; the value is the output of the second one.
 */
public class WDonneeXslDouble extends SDataXsl {

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // The second stylesheet is compiled on every read, since its text depends on the context of
    // that read.
    return xTransform(xCompileXsl(super.getString(pDialog, pOwner, pArguments), fResolver), pDialog, pOwner, pArguments);
  }

}
