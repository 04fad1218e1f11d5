/*
 * Gives ILcAction implementations a do-nothing initFromXml, so an action that reads no XML
 * attributes needs only to define execAction.
 */
package eu.velvevo.wsp.lifecycle;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public abstract class LcActionBase implements ILcAction {
  @Override
  public void initFromXml(IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
  }
}
