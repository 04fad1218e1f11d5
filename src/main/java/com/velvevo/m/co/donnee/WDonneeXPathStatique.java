package com.velvevo.m.co.donnee;

import eu.velvevo.core.agt.IAgent;

import org.apache.xpath.XPathContext;

/**
 * Data type "xpath-statique" of the agent types: an XPath expression evaluated once for each agent (the agent being the owner, no context node), as {@link SDataXpath}.
 */
public class WDonneeXPathStatique extends SDataXpath {

  @Override
  public int getLevel() {
    return LEVEL_STATIC;
  }

  @Override
  public IData initDataForAgent(IAgent pAgent, XPathContext pXPathContext) throws Exception {
    // As a static data, the agent gets the value computed once for it; pXPathContext is not used
    // here.
    return xFreezeForAgent(pAgent);
  }

}
