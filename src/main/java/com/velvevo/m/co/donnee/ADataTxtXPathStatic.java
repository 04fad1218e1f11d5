package com.velvevo.m.co.donnee;

import eu.velvevo.core.agt.IAgent;

import org.apache.xpath.XPathContext;

/**
 * Data type "txt-xpath-static" of the agent types: a text with XPath expressions between braces, evaluated once for each agent, as {@link SDataTxtXpath}.
 */
public class ADataTxtXPathStatic extends SDataTxtXpath {

  @Override
  public int getLevel() {
    return LEVEL_STATIC;
  }

  @Override
  public IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception {
    // Computed once here with the agent as owner and no dialog or arguments, so the context is an
    // empty document. Later reads return that fixed text.
    return xFreezeForAgent(pAgent);
  }

}
