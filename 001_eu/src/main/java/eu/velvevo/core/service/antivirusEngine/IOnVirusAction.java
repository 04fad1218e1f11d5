/*
 * Contract for an action run when a virus is found: it is first built from an XML element through
 * initFromXml, with access to the antivirus engine, then run against a dialog through execAction.
 */
package eu.velvevo.core.service.antivirusEngine;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;

import org.xml.sax.Attributes;

public interface IOnVirusAction {
  String KEYVAR_fromAccount = "fromAccount";
  String KEYVAR_file = "file";
  String KEYVAR_checkMsg = "checkMsg";

  void execAction(IDialog pDialog) throws Exception;
  
  void initFromXml(IFragmentSaxHandler pSaxHandler, IDataResolver pDataResolver, Attributes pAttributes, IAntivirusEngine pSvc);
}
