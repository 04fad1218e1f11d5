/*
 * Supplies R sources: it configures itself from an XML fragment, tells which source ids it owns,
 * and passes a source's parameters to an IRProcess.
 */
package eu.velvevo.core.service.rdriver;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public interface IRSourceProvider {
  boolean isHandlingSource(String pId);

  void declareSource(String pIdSource, IRProcess pProces);

  void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, SvcRDriver pSvc);
}
